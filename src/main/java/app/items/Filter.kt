/*
 * Serializable item-folder row; FlowSync sets kind to the owning module's id when loading, and
 * parentId defaults to null and sort to zero.
 */
package app.items

import kotlinx.serialization.Serializable

/** A folder of items; [kind] is the owning project's id. */
@Serializable
data class Filter(
    val id: String,
    val kind: String? = null,
    val parentId: String? = null,
    val name: String = "",
    val sort: Int = 0,
) {
    val key: String get() = id
}
