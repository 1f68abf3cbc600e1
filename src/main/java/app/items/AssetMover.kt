package app.items

import java.io.File
import java.nio.file.Files

/** Moves the asset folders of renamed modules inside the project folder. */
internal class AssetMover(private val projectDir: File) {
    /**
     * For each id whose name changed, moves the old name's assets to the new name, unless the old name is
     * still in use by a module under another spelling than the new one. Returns the assets that stayed behind.
     */
    fun moveRenamedAssets(oldMap: List<Pair<String, String>>, newMap: List<Pair<String, String>>): List<String> {
        val nowBy = newMap.associate { (id, name) -> id to name }
        val usedNames = mutableSetOf<String>()
        // Names in use are lowercased so the check below ignores case.
        nowBy.forEach { (_, name) -> usedNames.add(name.lowercase()) }
        val stuck = mutableListOf<String>()
        oldMap.forEach { (id, old) ->
            val fresh = nowBy[id]
            stuck += if (fresh != null && fresh != old) {
                // An old name still used by another module, other than as a case change of the new
                // name, keeps its assets. With ids A "x"→"y" and B "y"→"x", both folders stay, and
                // such skips are not reported.
                val taken = old.lowercase() in usedNames && !old.equals(fresh, ignoreCase = true)
                if (taken) emptyList() else moveAssetFolder(old, fresh)
            } else {
                emptyList()
            }
        }
        return stuck
    }

    /**
     * Moves [old]'s assets folder to [new]. When [new] already has one, the files are moved one by one and
     * those whose name is already taken there stay behind.
     */
    private fun moveAssetFolder(old: String, new: String): List<String> {
        val from = File(projectDir, "$old/assets").takeIf { it.isDirectory } ?: return emptyList()
        val to = File(projectDir, "$new/assets")
        // On a case-insensitive file system a case-only rename gives two paths to the same folder,
        // so there is nothing to move.
        if (to.exists() && Files.isSameFile(from.toPath(), to.toPath())) return emptyList()
        if (!to.exists()) {
            to.parentFile.mkdirs()
            Files.move(from.toPath(), to.toPath())
            return emptyList()
        }
        return moveEachFile(from, to) { rel -> "$old/assets/$rel stays: $new/assets has one by that name" }
    }

    companion object {
        /**
         * Moves the files under [from] to the same places under [to], one by one, and removes the
         * folders the move left empty. Returns [stays]'s line, given the file's path relative to
         * [from], for each file that stayed behind.
         */
        fun moveEachFile(from: File, to: File, stays: (String) -> String): List<String> {
            val stuck = mutableListOf<String>()
            // Files are listed up front so the moves don't disturb the walk. An existing target is
            // never overwritten.
            from.walkTopDown().filter(File::isFile).toList().forEach { source ->
                val rel = source.relativeTo(from).invariantSeparatorsPath
                val target = File(to, rel)
                if (target.exists()) {
                    stuck += stays(rel)
                } else {
                    target.parentFile.mkdirs()
                    Files.move(source.toPath(), target.toPath())
                }
            }
            // Removes the folders the move left empty.
            from.walkBottomUp().filter { it.isDirectory }.forEach { dir ->
                if (!dir.list().isNullOrEmpty()) return@forEach
                // Bottom-up order empties children before their parents, so [from] itself is removed
                // once all its files have moved.
                dir.delete()
            }
            return stuck
        }
    }
}
