package app.items

/** The parts of one session over a stored project, as [SessionFactory] joins them. */
class AppSession(
    val state: StateApi,
    val control: ControlApi,
    val query: QueryApi,
    val catalog: ScheduleApi,
    val items: DeviceApi,
    val folders: ProcessApi,
    val flows: ItemEditor,
    val presets: DiffSource,
    val tags: ShellApi,
    val links: PipelineApi,
    val folderLogs: ChainApi,
    val variables: WatcherStore,
    val operations: NotifyApi,
    val history: ActionRouter,
)
