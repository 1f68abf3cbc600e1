/*
 * Serializable entry-folder row with defaults for every field but id; FlowSync sets projectId to
 * the owning module's id when loading.
 */
package app.items

import kotlinx.serialization.Serializable

/** A folder of entries (the tabs list). */
@Serializable
data class Chapter(
    val id: String,
    val projectId: String = "",
    val name: String = "",
    val parentId: String? = null,
    val order: Int = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
) {
    val key: String get() = id
}
