/*
 * Keeps the search-history entries as AppRef rows with random UUID ids. Each change runs under
 * projectState.lock, bumps its version, rewrites the state flows and then pushes a snapshot
 * through the coordinator. Removing an entry also clears the tabs, sessions, folders, items and
 * groups tied to its id.
 */
package app.items

import java.util.UUID

/**
 * The search-history entries, kept as [AppRef] rows with a generated id and
 * trimmed text. Changes are made on [ProjectState] under its lock and
 * published through the [Coordinator].
 */
internal class SearchHistory(
    private val projectState: ProjectState,
    private val coordinator: Coordinator,
) : ActionRouter {

    override fun addEntry(text: String) : Unit = synchronized(projectState.lock) {
        projectState.version += 1
        val s = projectState.state
        // The text is trimmed but not checked for blank, so an empty entry can be added here.
        val entry = AppRef(UUID.randomUUID().toString(), text.trim())
        s.projectsFlow.value = s.projectsFlow.value + entry
        coordinator.pushSnapshot()
        if (s.activeProjectFlow.value == null) s.activeProjectFlow.value = entry
    }

    override fun editEntry(id: String, text: String) : Unit = synchronized(projectState.lock) {
        projectState.version += 1
        val s = projectState.state

        val trimmed = text.trim()
        // Blank text returns without changing the entry or pushing a snapshot, though the version
        // was already bumped.
        if (trimmed.isEmpty()) return
        s.projectsFlow.value = projectState.projects.value.map {
            if (it.id == id) it.copy(text = trimmed) else it
        }
        // Resets the active entry from the list so it carries the new text.
        if (projectState.activeProject.value?.id == id) {
            s.activeProjectFlow.value = projectState.projects.value.find { it.id == id }
        }
        coordinator.pushSnapshot()
    }

    override fun removeEntry(id: String) : Unit = synchronized(projectState.lock) {
        projectState.version += 1
        val s = projectState.state
        s.projectsFlow.value = projectState.projects.value.filterNot { it.id == id }
        s.tabsFlow.value = projectState.tabs.value.filterNot { it.projectId == id }
        s.sessionsFlow.value = projectState.sessions.value.filterNot { it.projectId == id }
        s.foldersFlow.value = projectState.folders.value.filterNot { it.kind == id }
        s.itemsFlow.value = projectState.items.value.filterNot { it.kind == id }
        s.groupsFlow.value = projectState.groups.value.filterNot { it.group == id }
        if (projectState.activeProject.value?.id == id) {
            // Falls back to the first remaining entry, or null when none remain.
            s.activeProjectFlow.value = projectState.projects.value.firstOrNull()
        }
        coordinator.pushSnapshot()
    }
}
