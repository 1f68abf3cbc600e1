/*
 * Wraps a ConfigStore named after the file; read delegates to its load on every call, and exists
 * checks the file directly.
 */
package app.items

import ge.devtool.app.storage.ConfigStore
import java.io.File
import kotlinx.serialization.KSerializer

/** A value read from a JSON file on each [read]. */
class PersistedValue<T>(private val file: File, serializer: KSerializer<T>, default: T) {
    private val store = ConfigStore(file.name, serializer, default, file)

    /** A missing file gives the default; an unreadable one is logged and gives it too. */
    fun read(): T = store.load()

    /**
     * Checks the file itself, so it is false even when read returns the default.
     */
    fun exists(): Boolean = file.exists()
}
