/*
 * Serializable entry row; FlowSync sets projectId to the owning module's id when loading, and
 * ItemLookup treats names as clashing only within one projectId and folderId.
 */
package app.items

import kotlinx.serialization.Serializable

/** An entry (the sessions list). */
@Serializable
data class FieldDecl(
    val id: String,
    val projectId: String? = null,
    val name: String = "",
    val text: String = "",
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val folderId: String? = null,
    val label: String = "",
    val kind: String = "",
) {
    val key: String get() = id
}
