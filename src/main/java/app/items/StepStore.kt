/*
 * Keeps a list of steps with unique names in the shared project state. Every change runs under
 * store.lock, bumps store.version, and publishes and saves only when the list actually changed.
 * Renaming checks the new name inside the same lock before it applies the change.
 */
package app.items

import kotlinx.coroutines.flow.StateFlow

/**
 * The step catalogue.
 *
 * Read through [steps]; changed through [upsertStep], [removeStep] and [renameStep].
 */
class StepStore(private val store: ProjectState, private val saver: Coordinator) : ChainApi {
    override val steps: StateFlow<List<Preset>> = store.presets

    override fun upsertStep(step: Preset) {
        updateSteps { list ->
            val index = list.indexOfFirst { it.name == step.name }

            // Upsert replaces the first step with the same name in place, so its position is kept;
            // with [a, b], upserting a new b gives [a, new b].
            if (index < 0) list + step else list.toMutableList().also { it[index] = step }
        }
    }

    override fun removeStep(name: String) {
        updateSteps { list -> list.filter { it.name != name } }
    }

    override fun renameStep(oldName: String, newName: String): Boolean {
        synchronized(store.lock) {
            store.version += 1

            val newName = newName.trim()
            val current = store.presets.value

            if (newName.isEmpty() || current.none { it.name == oldName }) return false
            // Renaming a step to its own trimmed name passes these checks and returns true, but
            // the list stays equal, so nothing is published or saved.
            if (newName != oldName && current.any { it.name == newName }) return false

            updateSteps { list -> list.map { if (it.name == oldName) it.copy(name = newName) else it } }

            return true
        }
    }

    private fun updateSteps(mutate: (List<Preset>) -> List<Preset>) {
        // JVM monitors are reentrant, so renameStep can call this while it already holds the lock.
        synchronized(store.lock) {
            store.version += 1
            val state = store.state
            val updated = mutate(store.presets.value)

            if (updated == store.presets.value) return

            state.presetsFlow.value = updated
            saver.pushSnapshot()
        }
    }
}
