package app.items

import ge.devtool.app.model.wireJson
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.storage.AtomicFiles
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * Stores a project's flows in the project's own folder, one file per module, with the module ids kept
 * in a separate id registry ([flowsFile]). A save writes only the modules whose text changed.
 */
class FolderFlowStorage(
    private val projectDir: File,
    private val flowsFile: File,
    private val legacyFile: File?,
    /** Set for a project opened read-only; the first [load] then runs the removed-screenshots clean-up once. */
    private val readOnly: Boolean,
) : FlowStore {
    /** Each module's text as last written or read, by module key. */
    private var savedTexts: Map<String, String> = emptyMap()
    /**
     * The text of every module file as last read or written, by file key. [hasChanges] compares
     * the folder against it.
     */
    private var lastSaved: Map<String, String> = emptyMap()
    private var ids: IdRegistry = IdRegistry()
    private val removedShots = AssetStore(projectDir, File(flowsFile.parentFile, "removed-screenshots"))
    private val assetMover = AssetMover(projectDir)
    /** The renames from the last load or save, compared with the next save's in [moveModules]. */
    private var renamedModules: List<Pair<String, String>> = emptyList()
    /**
     * Writable projects start as migrated, so only a read-only project runs the
     * removed-screenshots clean-up, and only on its first load.
     */
    private var migrated = !readOnly
    /** Files that failed to read in the last [readFlows], with their error messages. */
    private val readErrors = LinkedHashMap<String, String>()

    /** The file name used for the project key (see [mapFileName]); refreshed on each [load]. */
    private var folderId = FlowSync.folderIdOf(projectDir)

    @Synchronized
    override fun load(): FlowProject {
        // Runs first so that a converted legacy project is already in the folder when the folder
        // is checked and read below.
        migrateLegacy()
        if (!projectDir.isDirectory) {
            AppNotifications.error(
                "This project's folder is missing",
                "${projectDir.absolutePath} wasn't found: it may have been moved, renamed or deleted. " +
                    "Move it back, or open it from its new place (Projects › Open folder…). " +
                    "Until then the project shows as empty.",
            )
            AppLogger.w("FolderFlowStorage", "Project folder missing: ${projectDir.absolutePath}")
        }
        folderId = FlowSync.folderIdOf(projectDir)
        if (!migrated) {
            removedShots.flushRemoved()
            migrated = true
        }
        ids = readIds()
        // Fills [readErrors]. [reportUnreadable] must run before any other [readFlows] call, such
        // as the one in [hasChanges], because each call clears them.
        val files = readFlows()
        val result = FlowSync.sync(files, ids, ::newId)
        // Report files that could not be read before taking over the synced ids.
        reportUnreadable(result)
        ids = result.ids
        writeIds()
        val state = FlowSync.snapshot(result.project)
        // Only keys with a file on disk count as saved, so an entry the sync made without a file
        // is written on the next save. A module read from a file under another key counts as saved
        // there too, so the next save moves it instead of leaving a second copy.
        savedTexts = state.entries.filterKeys { files.containsKey(it) } +
            (files - state.entries.keys - result.unreadable.keys).mapValues { it.value.text() }
        renamedModules = ids.renamed()
        lastSaved = files.mapValues { it.value.text() }
        // Module files are not rewritten on load; only the id registry is.
        return result.project
    }

    /** Whether the folder holds files, or the legacy file exists. */
    @Synchronized
    override fun exists(): Boolean = FlowSync.isNonEmptyDir(projectDir) || legacyFile?.exists() == true

    /** Whether the module files on disk differ from what this store last read or wrote. */
    @Synchronized
    override fun hasChanges(): Boolean = readFlows().mapValues { it.value.text() } != lastSaved

    @Synchronized
    override fun save(project: FlowProject) {
        try {
            val state = FlowSync.snapshot(project)
            // An entry counts as changed when its text differs from the saved one or it was never
            // saved.
            val changed = state.entries.filter { savedTexts[it.key] != it.value }
            val removed = savedTexts.keys - state.entries.keys
            // Changed files are written before removed ones are handled, so a case-only rename
            // finds the kept spelling already written.
            changed.forEach { (key, text) -> writeText(key, text) }
            // Compares the old registry ([ids]) before it is replaced further down.
            syncRenames(ids.names(), state.ids.names(), removed)
            moveModules(renamedModules, state.ids.renamed())
            removed.forEach { name -> renameOrDelete(name, state.entries.keys) }
            savedTexts = state.entries
            renamedModules = state.ids.renamed()
            // Keeps [hasChanges] in step with what was written without reading the folder again.
            lastSaved = (lastSaved - removed) + changed
            // The registry file is rewritten only when the ids changed.
            if (state.ids != ids) {
                ids = pruneIds(state.ids)
                writeIds()
            }
        } catch (e: Exception) {
            AppNotifications.error(
                "Could not save flows — recent changes are not on disk",
                "${projectDir.absolutePath}: ${e.message ?: e::class.simpleName}",
            )
            AppLogger.e("FolderFlowStorage", "Error saving project folder", e)
        }
    }

    /**
     * Moves saved pictures when modules are removed, renamed or added, comparing the old and the new
     * id registries (id to name).
     */
    private fun syncRenames(oldIds: Map<String, String>, newIds: Map<String, String>, removed: Set<String>) {
        // Nothing removed and no new id: nothing to move.
        if (removed.isEmpty() && oldIds.keys.containsAll(newIds.keys)) return
        oldIds.forEach { (id, old) ->
            val fresh = newIds[id]
            // Only a removed name whose id now has no name, or another name, has pictures to move.
            if (old in removed && fresh != old) when (fresh) {
                // The id is gone, so the pictures are kept under the normalized id, where a later
                // module with that id can take them back.
                null -> logAssetMove(old) { renameAssets(old, id) }
                else -> logAssetMove(old) { moveAssets(old, fresh) }
            }
        }
        newIds.forEach { (id, name) ->
            val archiveKey = AssetNames.normalize(id)
            // A new id takes over any pictures kept under its normalized id.
            if (id !in oldIds) logAssetMove(name) { importAssets(archiveKey, name) }
        }
    }

    /** Moves the asset folders of renamed modules and reports the assets that had to stay behind. */
    private fun moveModules(oldMap: List<Pair<String, String>>, newMap: List<Pair<String, String>>) {
        // A failure here is only logged, so the save still deletes removed files and writes the
        // registry.
        try {
            val stuck = assetMover.moveRenamedAssets(oldMap, newMap)
            if (stuck.isEmpty()) return
            stuck.forEach { AppLogger.w("FolderFlowStorage", it) }
            AppNotifications.warn("Some assets stayed in the old module folder", stuck.joinToString("\n"))
        } catch (e: Exception) {
            AppLogger.e("FolderFlowStorage", "Could not move a renamed module's assets", e)
        }
    }

    private fun logAssetMove(name: String, block: () -> List<String>) {
        // Each module's move is caught on its own, so one failure doesn't stop the others or the
        // save.
        try {
            block().forEach { AppLogger.w("FolderFlowStorage", it) }
        } catch (e: Exception) {
            AppLogger.e("FolderFlowStorage", "Could not move the saved pictures of $name", e)
        }
    }

    /** Converts this project's legacy flows file into the folder layout while the folder holds no flows yet. */
    private fun migrateLegacy() {
        val legacy = legacyFile ?: return
        // An empty folder counts as not converted.
        if (FlowSync.isNonEmptyDir(projectDir) || !legacy.exists()) return
        // A legacy file that can't be decoded leaves the folder empty, so the project loads as
        // empty.
        val project = try {
            wireJson.decodeFromString(FlowProject.serializer(), legacy.readText())
        } catch (e: Exception) {
            AppNotifications.error(
                "Could not convert this project's flows — showing it as empty",
                "${legacy.absolutePath}: ${e.message ?: e::class.simpleName}",
            )
            AppLogger.e("FolderFlowStorage", "Error reading legacy flows data for migration", e)
            return
        }
        savedTexts = emptyMap() // The first save writes every module.
        // Called while load holds the lock, which is reentrant. save catches its own errors, so
        // the folder check below tells whether anything was written.
        save(project)
        // Logged only when the save actually put files in the folder.
        if (FlowSync.isNonEmptyDir(projectDir)) {
            AppLogger.i("FolderFlowStorage", "Converted ${legacy.absolutePath} to ${projectDir.absolutePath}")
        }
    }

    private fun readFlows(): Map<String, FlowSync.FlowEntry> {
        // Only the errors of this read are kept.
        readErrors.clear()
        return FlowLoader.loadAll(projectDir) { name, error ->
            AppLogger.e("FolderFlowStorage", "Could not read $name", error)
            readErrors[name] = error.message ?: error::class.simpleName.orEmpty()
        }
    }

    /** Writes a module's text to its file in the project folder. */
    private fun writeText(name: String, text: String) {
        val file = File(projectDir, mapFileName(name))
        AtomicFiles.writeText(file, text)
    }

    /**
     * Removes a module's file, or renames it when another kept key differs from it only in case and
     * names the same file, as on a case-insensitive file system.
     */
    private fun renameOrDelete(name: String, keeps: Set<String>) {
        val old = File(projectDir, mapFileName(name))
        // On a case-sensitive file system the kept spelling is a file of its own, already written, so
        // the old file is deleted.
        val clash = keeps.firstOrNull { it != name && it.equals(name, ignoreCase = true) }
            ?.takeIf { runCatching { Files.isSameFile(old.toPath(), File(projectDir, it).toPath()) }.getOrDefault(true) }
        if (clash != null) {
            // A case-only rename goes through a temporary name so the new spelling also takes effect on
            // case-insensitive file systems.
            val hop = File(old.parentFile, ".${old.name}.rename")
            // If the first rename fails, the file stays under its old name.
            if (old.renameTo(hop)) hop.renameTo(File(projectDir, clash))
            return
        }
        if (old.exists() && !old.delete()) AppLogger.w("FolderFlowStorage", "Could not delete $name")
        // Removes the emptied parent folders up to the project root.
        var dir = old.parentFile
        // The dir != projectDir test keeps the project folder itself even when it ends up empty.
        while (dir != null && dir != projectDir && dir.isDirectory) {
            val contents = dir.list()
            if (contents != null && contents.isNotEmpty()) break
            dir.delete()
            dir = dir.parentFile
        }
    }

    /** Reads the id registry from [flowsFile]; a missing or unreadable file gives an empty one. */
    private fun readIds(): IdRegistry = runCatching {
        if (flowsFile.exists()) json.decodeFromString(IdRegistry.serializer(), flowsFile.readText()) else IdRegistry()
    }.getOrElse { error ->
        AppLogger.e("FolderFlowStorage", "Could not read ${flowsFile.name}; ids will be regenerated", error)
        // With an empty registry the sync gives every module a fresh id from [newId].
        IdRegistry()
    }

    private fun writeIds() {
        // A failed write is only logged. The in-memory ids stay in use and are written again on
        // the next load or id change.
        runCatching {
            AtomicFiles.writeText(flowsFile, json.encodeToString(IdRegistry.serializer(), ids))
        }.onFailure { error ->
            AppLogger.e("FolderFlowStorage", "Could not write ${flowsFile.name}", error)
        }
    }

    /** Merges the synced registry with the stored entries whose files still exist, sorted by key. */
    private fun pruneIds(synced: IdRegistry): IdRegistry {
        // A key's file path lies between the first ':' and the first '#', so "m:flows/a.json#2"
        // checks "flows/a.json". A key without ':' is used whole up to '#'.
        fun keepsFile(key: String) = File(projectDir, key.substringAfter(':').substringBefore('#')).exists()
        val bases = ids.idMap().filterKeys(::keepsFile)
        // synced is added last, so its ids win for a key found in both. Sorting keeps the file's
        // order stable between saves.
        return IdRegistry((bases + synced.idMap()).toSortedMap())
    }

    /** The file name for a module key: the project file's key maps to [folderId], every other key is used as is. */
    private fun mapFileName(name: String) =
        if (name == FlowSync.PROJECT_KEY) folderId else name

    private fun newId() = UUID.randomUUID().toString()

    /** Reports the files that could not be read and logs the sync's other warnings. */
    private fun reportUnreadable(result: FlowSync.SyncResult) {
        // For a name in both maps, the message from [readErrors] is shown.
        val problems = result.unreadable + readErrors
        if (problems.isNotEmpty()) {
            val detail = problems.entries.joinToString("\n") { "${it.key}: ${it.value}" }
            AppNotifications.error("Some project files could not be read and are not shown", detail)
            // Files in [readErrors] were already logged when read, so only the sync's own are
            // logged here.
            result.unreadable.forEach { (name, msg) ->
                AppLogger.w("FolderFlowStorage", "Unreadable $name: $msg")
            }
        }
        result.orphans.forEach { AppLogger.w("FolderFlowStorage", it) }
    }

    /** Hands the saved pictures of a module whose id is gone to [AssetStore] under the normalized id. */
    private fun renameAssets(oldName: String, id: String): List<String> =
        removedShots.renameTo(oldName, AssetNames.normalize(id))

    /** A rename of a module: its saved pictures move to the new name. */
    private fun moveAssets(oldName: String, newName: String): List<String> = removedShots.moveTo(oldName, newName)

    /** A module with a new id takes over the pictures stored under that id, if there are any. */
    private fun importAssets(archiveKey: String, name: String): List<String> =
        if (removedShots.hasRemoved(archiveKey)) removedShots.importRemoved(archiveKey, name) else emptyList()

    companion object {
        // ignoreUnknownKeys lets a registry file with extra fields still be read.
        private val json: Json = Json { prettyPrint = true; ignoreUnknownKeys = true }

        /**
         * The names ([IdRegistry.names]) stored in the id registry at [file]; empty when the file is missing
         * or can't be read.
         */
        fun readNames(file: File): Map<String, String> = runCatching {
            if (file.exists()) json.decodeFromString(IdRegistry.serializer(), file.readText()).names() else emptyMap()
        }.getOrElse { error ->
            AppLogger.w("FolderFlowStorage", "Could not read ${file.name}: ${error.message}")
            emptyMap()
        }
    }
}
