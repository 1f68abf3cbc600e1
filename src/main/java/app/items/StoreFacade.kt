/*
 * Exposes the store's flows under the API's names: bundles reads tabs, devices reads sessions,
 * steps reads folders, chains reads groups and logs reads tags.
 */
package app.items

import kotlinx.coroutines.flow.StateFlow

/** Read-only views of the store, plus refresh entry points. */
internal class StoreFacade(
    private val store: ProjectState,
    private val controller: Coordinator,
) : StateApi, ControlApi {
    override val apps: StateFlow<List<AppRef>> = store.projects
    override val bundles: StateFlow<List<Chapter>> = store.tabs
    override val devices: StateFlow<List<FieldDecl>> = store.sessions
    override val selectedApp: StateFlow<AppRef?> = store.activeProject
    override val pipelines: StateFlow<List<FlowDefinition>> = store.items
    override val steps: StateFlow<List<Filter>> = store.folders
    override val chains: StateFlow<List<Album>> = store.groups
    override val logs: StateFlow<List<Tag>> = store.tags

    /**
     * Returns false without reloading when the stored flows don't exist.
     */
    override fun isAvailable(): Boolean = controller.refreshIfNeeded()

    override fun refresh() {
        controller.refreshState()
    }
}
