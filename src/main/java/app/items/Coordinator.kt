package app.items

import app.items.ProjectState.ProjectStateFlows

/** Mediates the flat collections and their storage. */
class Coordinator(
    private val store: ProjectState,
    private val snapshotSource: FlowStore,
    private val listSink: PresetStore,
) {
    /**
     * Reloads the live state from storage. Tries a versioned update a few
     * times, then forces it under the lock. The selected app is kept when
     * it still exists, else the first app is selected.
     */
    fun refreshState() {
        // Each try reads the version before loading and applies the load only if the version is
        // unchanged. A concurrent write makes it retry with a fresh load.
        repeat(3) {
            val startVersion = store.readVersion()
            val snap = snapshotSource.load()
            val localPresets = listSink.loadPresets()
            if (store.updateIfVersion(startVersion) { applySnapshot(this, snap, localPresets) }) {
                return
            }
        }
        // After three lost races, bumping the version under the lock makes any pending versioned
        // update fail, so this forced load wins.
        synchronized(store.lock) {
            store.version = store.version + 1L
            applySnapshot(store.state, snapshotSource.load(), listSink.loadPresets())
        }
    }

    /** Reloads if the stored flows exist. */
    fun refreshIfNeeded(): Boolean {
        if (!snapshotSource.exists()) return false
        refreshState()
        return true
    }

    /**
     * Persists the in-memory state; the preset store gets only presets
     * that are not built in.
     */
    fun pushSnapshot() {
        // Holding the lock makes both files record the same state.
        synchronized(store.lock) {
            snapshotSource.save(
                FlowProject(
                    projects = store.projects.value,
                    tabs = store.tabs.value,
                    sessions = store.sessions.value,
                    items = store.items.value,
                    folders = store.folders.value,
                    groups = store.groups.value,
                    tags = store.tags.value,
                    variables = store.variables.value,
                    presets = store.presets.value.filter(Preset::isBuiltIn),
                    links = store.links.value,
                )
            )
            // Built-in presets are never written here. The loaded file's presets are appended
            // after the snapshot's presets on reload.
            listSink.savePresets(store.presets.value.filterNot(Preset::isBuiltIn))
        }
    }

    private fun applySnapshot(
        target: ProjectStateFlows,
        snap: FlowProject,
        localPresets: List<Preset>,
    ) {
        target.projectsFlow.value = snap.projects
        target.tabsFlow.value = snap.tabs
        target.sessionsFlow.value = snap.sessions
        target.itemsFlow.value = snap.items
        target.foldersFlow.value = snap.folders
        target.groupsFlow.value = snap.groups
        target.tagsFlow.value = snap.tags
        target.variablesFlow.value = snap.variables
        target.linksFlow.value = snap.links
        target.presetsFlow.value = snap.presets + localPresets
        // Looks the selection up by id, so it points at the object from the new snapshot. It
        // becomes null when there are no projects.
        val selected = target.activeProjectFlow.value
        target.activeProjectFlow.value = selected?.let { p ->
            snap.projects.firstOrNull { it.id == p.id }
        } ?: snap.projects.firstOrNull()
    }
}
