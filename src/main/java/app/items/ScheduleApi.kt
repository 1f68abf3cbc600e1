/*
 * Declares the entry and entry-folder operations: creating, updating, renaming through a
 * transform, removing, moving and importing from units.
 */
package app.items

/** Entries and chapters. */
interface ScheduleApi {
    fun addEntry(projectId: String?, name: String, text: String, folderId: String?): FieldDecl
    fun updateEntry(id: String, name: String, text: String): Boolean
    /**
     * The transform maps the current name to a new one or to a failure, and the outcome comes back
     * as a Result.
     */
    fun renameEntry(id: String, transform: (String) -> Result<String>): Result<Unit>
    fun removeEntries(ids: List<String>)
    fun moveEntriesToFolder(ids: List<String>, folderId: String?)
    fun moveEntries(ids: List<String>, projectId: String, folderId: String?)
    fun removeFolder(id: String)
    /**
     * Returns null instead of a folder in some cases.
     */
    fun addFolder(projectId: String, name: String, parentId: String?): Chapter?
    fun renameFolder(id: String, name: String)
    fun deleteUnusedFolder(id: String): Boolean
    fun createEntries(unitIds: List<String>, projectId: String, folderId: String?): List<FieldDecl>
    fun importFolder(unitId: String, projectId: String, folderId: String?): Boolean
    fun importEntry(unitId: String, projectId: String, folderId: String?): Chapter?
}
