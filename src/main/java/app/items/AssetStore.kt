/*
 * Moves a module's screenshots folder into the archive, to another module, or from the archive
 * back to a module. AssetMover does the moving, so no file is overwritten, and each move returns
 * one line for every file it left behind. flushRemoved deletes the whole archive.
 */
package app.items

import java.io.File

/**
 * The saved pictures of a project folder: a module's are in `<its folder>/screenshots/`; those of
 * removed modules wait in [archiveDir] under an archive key until a module takes them back.
 */
internal class AssetStore(private val projectDir: File, private val archiveDir: File) {
    fun flushRemoved() {
        archiveDir.deleteRecursively()
    }

    /**
     * Sends the module's screenshots into the archive under archiveKey.
     */
    fun renameTo(oldKey: String, archiveKey: String): List<String> = moveFiles(shots(oldKey), File(archiveDir, archiveKey))

    fun moveTo(oldKey: String, newKey: String): List<String> = moveFiles(shots(oldKey), shots(newKey))

    /**
     * True only when at least one file lies anywhere under the archive key's folder.
     */
    fun hasRemoved(archiveKey: String): Boolean = File(archiveDir, archiveKey).walkTopDown().any { it.isFile }

    fun importRemoved(archiveKey: String, newKey: String): List<String> = moveFiles(File(archiveDir, archiveKey), shots(newKey))

    /**
     * The screenshots folder sits beside the module file, so key "shop/flows.json" gives
     * "<projectDir>/shop/screenshots".
     */
    private fun shots(moduleKey: String) = File(File(projectDir, moduleKey).parentFile, "screenshots")

    /** Moves file by file, never overwriting; returns a line for each file that stayed behind. */
    private fun moveFiles(from: File, to: File): List<String> =
        if (!from.isDirectory) emptyList()
        else AssetMover.moveEachFile(from, to) { rel -> "${File(from, rel).path} stays: ${File(to, rel).path} already exists" }
}
