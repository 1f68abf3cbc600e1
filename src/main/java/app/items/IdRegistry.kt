/*
 * Serializable map from an "m:"-prefixed module key to a project id, as FlowSync builds it.
 * names() inverts the map, so when two keys share an id only one of them survives. renamed() then
 * cuts the file part, turning "shop/flows.json" into "shop".
 */
package app.items

import kotlinx.serialization.Serializable

/** The project id of each module of a project folder, by `"m:<module key>"`. */
@Serializable
data class IdRegistry(val ids: Map<String, String> = emptyMap()) {
    fun idMap(): Map<String, String> = ids

    /** Project id to module key. */
    fun names(): Map<String, String> = ids.entries.associate { (key, id) -> id to key.removePrefix(PREFIX) }

    /** (project id, module folder) pairs. */
    fun renamed(): List<Pair<String, String>> = names().map { (id, key) -> id to key.substringBeforeLast('/') }

    companion object {
        const val PREFIX = "m:"
    }
}
