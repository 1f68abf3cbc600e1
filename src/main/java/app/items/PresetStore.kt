/*
 * Persists presets as a JSON list through ConfigStore, which falls back to an empty list by
 * default.
 */
package app.items

import ge.devtool.app.storage.ConfigStore
import java.io.File
import kotlinx.serialization.builtins.ListSerializer

interface PresetStore {
    fun loadPresets(): List<Preset>
    fun savePresets(presets: List<Preset>)

    class FilePresetStore(file: File) : PresetStore {
        private val store = ConfigStore("local-presets.json", ListSerializer(Preset.serializer()), emptyList(), file)

        override fun loadPresets(): List<Preset> {
            // Each loaded preset is copied, so callers get instances separate from the ones load
            // returned.
            return store.load().map { it.copy() }
        }

        override fun savePresets(presets: List<Preset>) {
            // Skips the write when the list equals the store's current state.
            if (presets != store.state.value) {
                store.save(presets)
            }
        }
    }
}
