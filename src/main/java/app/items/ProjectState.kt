/*
 * Holds the project's data as mutable state flows and exposes a read-only StateFlow view of each.
 * Writers work under lock and bump version on every mutation. A caller can therefore read the
 * version with readVersion, compute outside the lock, and apply the result through updateIfVersion
 * only if nothing changed in between. mutate is the unconditional form of the same update.
 */
package app.items

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProjectState {

    /**
     * Writers reach these flows through state, either as the receiver of an updateIfVersion block
     * or through with(state.state) as FolderTreeEditor does.
     */
    class ProjectStateFlows {
        val projectsFlow = MutableStateFlow<List<AppRef>>(emptyList())
        val tabsFlow = MutableStateFlow<List<Chapter>>(emptyList())
        val sessionsFlow = MutableStateFlow<List<FieldDecl>>(emptyList())
        val activeProjectFlow = MutableStateFlow<AppRef?>(null)
        val itemsFlow = MutableStateFlow<List<FlowDefinition>>(emptyList())
        val foldersFlow = MutableStateFlow<List<Filter>>(emptyList())
        val groupsFlow = MutableStateFlow<List<Album>>(emptyList())
        val tagsFlow = MutableStateFlow<List<Tag>>(emptyList())
        val variablesFlow = MutableStateFlow<List<SavedSearch>>(emptyList())
        val presetsFlow = MutableStateFlow<List<Preset>>(emptyList())
        val linksFlow = MutableStateFlow<List<Link>>(emptyList())
    }

    val state = ProjectStateFlows()

    val lock = Any()
    /**
     * In the shown code this is read and written only while lock is held, and readVersion gives
     * outside callers a locked read.
     */
    var version: Long = 0

    val projects: StateFlow<List<AppRef>> = state.projectsFlow.asStateFlow()
    val tabs: StateFlow<List<Chapter>> = state.tabsFlow.asStateFlow()
    val sessions: StateFlow<List<FieldDecl>> = state.sessionsFlow.asStateFlow()
    val activeProject: StateFlow<AppRef?> = state.activeProjectFlow.asStateFlow()
    val items: StateFlow<List<FlowDefinition>> = state.itemsFlow.asStateFlow()
    val folders: StateFlow<List<Filter>> = state.foldersFlow.asStateFlow()
    val groups: StateFlow<List<Album>> = state.groupsFlow.asStateFlow()
    val tags: StateFlow<List<Tag>> = state.tagsFlow.asStateFlow()
    val variables: StateFlow<List<SavedSearch>> = state.variablesFlow.asStateFlow()
    val presets: StateFlow<List<Preset>> = state.presetsFlow.asStateFlow()
    val links: StateFlow<List<Link>> = state.linksFlow.asStateFlow()

    fun readVersion(): Long {
        synchronized(lock) {
            return version
        }
    }

    // Bumps the version and runs the block only while the version still equals expectedVersion.
    fun updateIfVersion(expectedVersion: Long, block: ProjectStateFlows.() -> Unit): Boolean {
        synchronized(lock) {
            // A stale version returns false without running block or changing anything, for
            // example when 4 is expected but the version is already 5.
            if (version != expectedVersion) return false
            synchronized(lock) {
                version++
                state.block()
                return true
            }
        }
    }

    /** Runs [block] under the lock after bumping the version. */
    fun <T> mutate(block: () -> T): T = synchronized(lock) {
        version++
        block()
    }

    /**
     * Concatenates one list per item, then one per album, then one per saved search, so two items
     * and one album give three lists. It reads the current flow values without taking the lock.
     */
    fun collectNames(): List<List<String>> {
        val fromFlows = items.value.map { it.links }
        val fromAlbums = groups.value.map { it.links }
        val fromVars = variables.value.map { it.tags }
        return fromFlows + fromAlbums + fromVars
    }
}
