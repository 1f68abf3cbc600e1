package app.items

/** A target's [Watcher]s, with adding, removing, level changes and replacement. Watchers live on the
 *  watched flow or album in the project store. */
class WatcherRegistry(
    private val store: ProjectState,
    private val saver: Coordinator,
) : WatcherStore {

    override fun getWatchers(target: WatchTarget): List<Watcher> = when (target.kind) {
        WatchTarget.TargetKind.FLOW -> store.items.value.firstOrNull { it.id == target.name }?.watchers
        WatchTarget.TargetKind.ALBUM -> store.groups.value.firstOrNull { it.id == target.name }?.watchers
    }.orEmpty()

    /** Watch [name] on [target]. Returns an error message, or null on success. */
    override fun addWatcher(target: WatchTarget, name: String): String? = synchronized(store.lock) {
        // The version goes up before any check, so rejected calls bump it too; a successful
        // change bumps it again in replaceWatchers.
        store.version += 1
        if (!hasTarget(target)) return "no ${target.kind.name.lowercase()} ${target.name}"
        val current = getWatchers(target)
        if (current.any { it.name == name }) return "already a watcher"
        // A non-null problem from the validator is returned as the error message.
        UnitValidator.unitProblem(store.sessions.value, name)?.let { return it }
        replaceWatchers(target, current + Watcher(name))
        return null
    }

    override fun removeWatcher(target: WatchTarget, name: String): Unit = synchronized(store.lock) {
        store.version += 1
        val current = getWatchers(target)
        if (current.none { it.name == name }) return
        replaceWatchers(target, current.filterNot { it.name == name })
    }

    /** Set a watcher's level. No-op if the level is invalid or no watcher with [name] has a different level. */
    override fun setWatcherLevel(target: WatchTarget, name: String, level: Int): Unit = synchronized(store.lock) {
        store.version += 1
        if (level !in Watcher.levels) return
        val current = getWatchers(target)
        // Nothing is saved when no watcher has this name or it already has this level.
        if (current.none { it.name == name && it.level != level }) return
        replaceWatchers(target, current.map { if (it.name == name) it.copy(level = level) else it })
    }

    /**
     * Callers already hold store.lock, and JVM monitors are reentrant, so this nested lock does
     * not block.
     */
    override fun replaceWatchers(target: WatchTarget, list: List<Watcher>) = synchronized(store.lock) {
        store.version += 1
        val state = store.state
        when (target.kind) {
            // An id with no match leaves every list unchanged, yet a snapshot is still pushed.
            WatchTarget.TargetKind.FLOW -> state.itemsFlow.value = store.items.value.map { f ->
                if (f.id == target.name) f.copy(watchers = list) else f
            }
            WatchTarget.TargetKind.ALBUM -> state.groupsFlow.value = store.groups.value.map { a ->
                if (a.id == target.name) a.copy(watchers = list) else a
            }
        }
        saver.pushSnapshot()
    }

    private fun hasTarget(target: WatchTarget): Boolean = when (target.kind) {
        WatchTarget.TargetKind.FLOW -> store.items.value.any { it.id == target.name }
        WatchTarget.TargetKind.ALBUM -> store.groups.value.any { it.id == target.name }
    }
}
