/*
 * Serializable item row with defaults for every field but id, so sparse JSON decodes. FlowSync
 * overwrites kind with the owning module's id when loading, ItemLookup limits name clashes to one
 * kind and group, and SymbolUsages reads the tags as references.
 */
package app.items

import kotlinx.serialization.Serializable

/** An item; [kind] is the owning project's id and [group] its folder ([Filter]) id. */
@Serializable
data class FlowDefinition(
    val id: String,
    val name: String = "",
    val kind: String? = null,
    val group: String? = null,
    val order: Int = 0,
    val tags: List<String> = emptyList(),
    val attachments: Map<String, Attachment> = emptyMap(),
    val options: Map<String, Option> = emptyMap(),
    val label: String? = null,
    val note: String? = null,
    val links: List<String> = emptyList(),
    val excluded: Set<String> = emptySet(),
    val refKey: String? = null,
    val refValue: String? = null,
    val sourceId: String? = null,
    val watchers: List<Watcher> = emptyList(),
) {
    val key: String get() = id
}
