/*
 * Creates app sessions. createSession builds CLI-mode folder storage for an app, wraps it in
 * BackgroundFlowStorage and pairs it with a file-backed preset store, then hands both to
 * assembleSession. assembleSession makes one ProjectState and one Coordinator and gives that same
 * pair to every component of the returned AppSession, so all of them share one state and one
 * persistence path.
 */
package app.items

import ge.devtool.app.storage.AppPaths

/** Builds [AppSession]s over an application's stored flows. */
object SessionFactory {
    /** Builds a session backed by the application's flow storage and preset file. */
    fun createSession(appItem: String): AppSession {
        // forCli is true here, while describeApp defaults it to false for other callers.
        val flows = describeApp(appItem, forCli = true)
        val presets = AppPaths.presetsFile(appItem)
        return assembleSession(
            BackgroundFlowStorage(flows),
            PresetStore.FilePresetStore(presets),
        )
    }

    /** The flow storage for an application. */
    fun describeApp(appItem: String, forCli: Boolean = false): FolderFlowStorage {
        // Shipped flows come from the registry's directory, while user pipelines and defaults come
        // from per-app paths.
        val ref = BundleRegistry.forApp(appItem)
        return FolderFlowStorage(
            ref.flowsDir,
            AppPaths.userPipelinesDir(appItem),
            AppPaths.defaultsFile(appItem),
            forCli,
        )
    }

    /** Wires a session over the given storage. */
    fun assembleSession(
        flows: FlowStore,
        presets: PresetStore,
    ): AppSession {
        val state = ProjectState()
        val coordinator = Coordinator(
            store = state,
            snapshotSource = flows,
            listSink = presets,
        )
        // One StoreFacade instance fills both the state and the control roles.
        val view = StoreFacade(state, coordinator)
        return AppSession(
            state = view,
            control = view,
            query = StoreQueries(state),
            catalog = ProjectUnitStore(state, coordinator),
            items = ItemStore(state, coordinator),
            folders = FolderTreeEditor(state, coordinator),
            flows = ItemRepository(state, coordinator),
            presets = ListSyncer(state, coordinator),
            tags = EntryStore(state, coordinator),
            links = SavedSearches(state, coordinator),
            folderLogs = StepStore(state, coordinator),
            variables = WatcherRegistry(state, coordinator),
            operations = UnitStore(state, coordinator),
            history = SearchHistory(state, coordinator),
        )
    }
}
