/*
 * Holds one serializable setting in a JSON file under the app root and publishes it through a
 * state flow. Until load runs, value and state give the default. The load method replaces the
 * value from the file, save writes the file and then publishes, and update reads, transforms and
 * saves.
 */
package ge.devtool.app.storage

import ge.devtool.app.model.wireJson
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer

/** One value kept in a JSON file and published through [state]. */
class ConfigStore<T>(
    fileName: String,
    private val serializer: KSerializer<T>,
    private val default: T,
    private val file: File = File(AppPaths.root(), fileName),
) {
    private val flow = MutableStateFlow(default)
    val state: StateFlow<T> = flow.asStateFlow()
    val value: T get() = flow.value

    /** Reads the file; a missing file gives the default, an unreadable one is logged and gives it too. */
    fun load(): T {
        flow.value = try {
            if (file.exists()) wireJson.decodeFromString(serializer, file.readText()) else default
        } catch (e: Exception) {
            AppLogger.e("ConfigStore", "Could not read ${file.name}", e)
            default
        }
        return flow.value
    }

    fun save(value: T) {
        AtomicFiles.writeText(file, wireJson.encodeToString(serializer, value))
        // Publishing after the write means that a failed write throws and leaves the state
        // unchanged.
        flow.value = value
    }

    /**
     * Synchronized so that two updates cannot both read the same old value, which would lose one
     * of the changes.
     */
    @Synchronized
    fun update(transform: (T) -> T) = save(transform(flow.value))
}
