/*
 * Declares reading and editing one target's watchers by name; addWatcher may return null.
 */
package app.items

interface WatcherStore {
    fun getWatchers(target: WatchTarget): List<Watcher>
    fun addWatcher(target: WatchTarget, name: String): String?
    fun removeWatcher(target: WatchTarget, name: String)
    fun setWatcherLevel(target: WatchTarget, name: String, level: Int)
    fun replaceWatchers(target: WatchTarget, list: List<Watcher>)
}
