/*
 * Resolves a query to the first matching row across five lists and returns it untyped.
 */
package app.items

object QueryEngine {
    /**
     * The first row, in the order of the lists, whose id equals the trimmed [query] or whose name
     * matches it; null for a blank query or no match.
     */
    fun search(
        query: String,
        apps: List<AppRef>,
        bundles: List<Chapter>,
        devices: List<FieldDecl>,
        pipelines: List<FlowDefinition>,
        chains: List<Album> = emptyList(),
    ): Any? {
        val q = query.trim()
        if (q.isEmpty()) return null
        // Ids must match exactly and names match through ItemLookup.matches, so "abc" hits the id
        // "abc" or the name " ABC ".
        fun hit(id: String, name: String) = id == q || ItemLookup.matches(name, q)
        // Lists are tried in a fixed order, so a project named "Home" wins over an entry with the
        // same name.
        return apps.firstOrNull { hit(it.id, it.text) }
            ?: bundles.firstOrNull { hit(it.id, it.name) }
            ?: devices.firstOrNull { hit(it.id, it.name) }
            ?: pipelines.firstOrNull { hit(it.id, it.name) }
            ?: chains.firstOrNull { hit(it.id, it.name) }
    }
}
