package app.items

/** Where a project's lists are stored. */
interface FlowStore {
    fun load(): FlowProject
    fun save(project: FlowProject)
    fun exists(): Boolean
    fun hasChanges(): Boolean
}
