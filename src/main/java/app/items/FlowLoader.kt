/*
 * Gathers the readable files of a project folder into a map ordered by key, which FlowSync.sync
 * then joins.
 */
package app.items

import java.io.File

/** Reads the files of a project folder: the project file and every `<folder>/flows.json`. */
object FlowLoader {
    /** The texts by file key; a file that can't be read goes to [onError] and is left out. */
    fun loadAll(dir: File, onError: (String, Exception) -> Unit): Map<String, FlowSync.FlowEntry> {
        // The project file comes first and is named after the folder: folder "demo" gives the file
        // "demo/demo.json" under PROJECT_KEY.
        val files = linkedMapOf(FlowSync.PROJECT_KEY to File(dir, FlowSync.folderIdOf(dir)))
        // Subfolders are sorted by name so the order is stable; a failed directory listing yields
        // no modules.
        dir.listFiles { file -> file.isDirectory }.orEmpty().sortedBy { it.name }.forEach {
            files["${it.name}/${FlowSync.MODULE_FILE}"] = File(it, FlowSync.MODULE_FILE)
        }
        val entries = LinkedHashMap<String, FlowSync.FlowEntry>()
        files.forEach { (key, file) ->
            if (!file.isFile) return@forEach
            try {
                entries[key] = FlowSync.FlowEntry(file.readText())
            } catch (e: Exception) {
                onError(key, e)
            }
        }
        return entries
    }
}
