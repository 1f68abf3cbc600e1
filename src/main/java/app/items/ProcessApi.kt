/*
 * Declares adding an item folder under a module and parent, and renaming and removing folders.
 */
package app.items

/** Item folders. */
interface ProcessApi {
    fun addFolder(name: String, module: String, parentId: String?): Filter
    fun renameFolder(folderId: String, newName: String)
    fun removeFolder(folderId: String)
}
