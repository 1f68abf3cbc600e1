package app.items

import kotlinx.coroutines.flow.StateFlow

/** The saved searches: named entries with tags, kept in [ProjectState]. */
internal class SavedSearches(
    private val projectState: ProjectState,
    private val coordinator: Coordinator,
) : PipelineApi {

    override val searches: StateFlow<List<SavedSearch>> = projectState.variables

    /**
     * Save [search] under its trimmed name — a new entry, or the replacement of
     * the saved search named [oldName]. Returns false, saving nothing, when the
     * name is empty or a *different* entry already holds [search]'s name
     * (ignoring case).
     *
     * A new entry is appended, a rename replaces in place; tags the old entry had
     * and the new one lacks are passed on when the links are recomputed.
     */
    override fun saveSearch(search: SavedSearch, oldName: String?): Boolean = synchronized(projectState.lock) {
        // Raised even when the save is refused. publish raises it again, so a save that publishes
        // adds 2.
        projectState.version += 1
        val entry = search.copy(name = search.name.trim())

        val current = projectState.variables.value
        if (entry.name.isEmpty()) return false
        // Case is ignored for clashes, except with the entry named exactly oldName. So renaming
        // "Foo" to "foo" passes.
        if (current.any { it.name.equals(entry.name, true) && it.name != oldName }) return false

        // A rename replaces the old entry in place, keeping its list position.
        val index = oldName?.let { name -> current.indexOfFirst { it.name == name } } ?: -1

        // Tags the old entry had that the new one drops.
        val oldTags = current.getOrNull(index)?.tags.orEmpty()
        // For example, old tags [a, b] and new tags [b, c] give [a].
        val droppedTags = oldTags - entry.tags.toSet()

        // Index -1 (no oldName, or no entry by that name) appends instead of replacing.
        val updated = if (index < 0) current + entry else current.toMutableList().also { it[index] = entry }
        publish(updated, droppedTags)
        return true
    }

    override fun removeSearch(name: String): Unit = synchronized(projectState.lock) {
        projectState.version += 1

        val current = projectState.variables.value
        val removed = current.find { it.name == name } ?: return
        // Every tag of the removed entry counts as dropped.
        publish(projectState.variables.value - removed, removed.tags)
    }

    /**
     * Replace the saved searches with [updated], unless they are unchanged, and
     * recompute the links from the current ones, [dropTags] and the collected
     * names; then publish.
     */
    private fun publish(updated: List<SavedSearch>, dropTags: List<String>): Unit = synchronized(projectState.lock) {
        // Entering the lock again from saveSearch or removeSearch is allowed because JVM monitors
        // are reentrant.
        projectState.version += 1
        val s = projectState.state

        // An unchanged list publishes nothing, but version has already gone up.
        if (updated == projectState.variables.value) return

        s.variablesFlow.value = updated
        s.linksFlow.value = ListMerger.merge(projectState.links.value, dropTags, projectState.collectNames())
        coordinator.pushSnapshot()
    }
}
