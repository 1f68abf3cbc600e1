/*
 * Exposes step presets as a StateFlow and changes them by name; a rename reports success.
 */
package app.items

import kotlinx.coroutines.flow.StateFlow

/** Step presets. */
interface ChainApi {
    val steps: StateFlow<List<Preset>>
    fun upsertStep(step: Preset)
    fun removeStep(name: String)
    fun renameStep(oldName: String, newName: String): Boolean
}
