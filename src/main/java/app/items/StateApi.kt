/*
 * Exposes each session list, plus the selected project (which may be null), as a StateFlow;
 * devices holds entries, pipelines items, steps item folders and chains albums.
 */
package app.items

import kotlinx.coroutines.flow.StateFlow

/** Read-only views of the session's lists. */
interface StateApi {
    val apps: StateFlow<List<AppRef>>
    val bundles: StateFlow<List<Chapter>>
    val devices: StateFlow<List<FieldDecl>>
    val selectedApp: StateFlow<AppRef?>
    val pipelines: StateFlow<List<FlowDefinition>>
    val steps: StateFlow<List<Filter>>
    val chains: StateFlow<List<Album>>
    val logs: StateFlow<List<Tag>>
}
