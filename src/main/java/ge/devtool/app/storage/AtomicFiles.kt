/*
 * Replaces a file's whole content, so a reader sees either the old text or the new text, never a
 * partly written file.
 */
package ge.devtool.app.storage

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object AtomicFiles {
    /** Writes [text] to a temporary file beside [file], then moves it over [file] in one step. */
    fun writeText(file: File, text: String) {
        val dir = file.absoluteFile.parentFile
        dir.mkdirs()
        // The temp file must sit in the target's own folder, because an atomic move cannot cross
        // file systems.
        val temp = File.createTempFile(".${file.name}", ".tmp", dir)
        try {
            temp.writeText(text)
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the temp file is gone and this delete does nothing; after a
            // failure it removes the leftover.
            temp.delete()
        }
    }
}
