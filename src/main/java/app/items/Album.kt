/*
 * Serializable album row where every field but id has a default, so JSON missing a field still
 * decodes. FlowSync overwrites group with the owning module's id when loading, and ItemLookup
 * limits name clashes to one group.
 */
package app.items

import kotlinx.serialization.Serializable

/** A group of items; [group] is the owning project's id. */
@Serializable
data class Album(
    val id: String,
    val name: String = "",
    val group: String? = null,
    val tags: List<String> = emptyList(),
    val attachments: Map<String, Attachment> = emptyMap(),
    val options: Map<String, Option> = emptyMap(),
    val note: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val links: List<String> = emptyList(),
    val excluded: Set<String> = emptySet(),
    val watchers: List<Watcher> = emptyList(),
) {
    val key: String get() = id
}
