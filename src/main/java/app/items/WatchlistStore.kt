/*
 * Keeps a persisted, observable list of watch entries, loaded once when the object is first used.
 * Adds and removes pass pure list helpers to state.update. Toggle checks membership first and then
 * adds or removes. Entries match only on name, kind and scope together.
 */
package app.items

import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.ConfigStore
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer

/** Persisted list of watch entries, each identified by (name, kind, scope). */
object WatchlistStore {
    private val state = ConfigStore(AppPaths.watchlistFile().name, ListSerializer(WatchEntry.serializer()), emptyList<WatchEntry>())

    val watchlist: StateFlow<List<WatchEntry>> = state.state

    /**
     * Loads the stored entries on first access, so watchlist reflects the file before any caller
     * reads or updates it.
     */
    init {
        state.load()
    }

    /** True when the unit with [unitId] is watched in [scope] under [kind]. */
    fun containsWatch(unitId: String, kind: WatchKind, scope: String): Boolean =
        state.value.any { it.name == unitId && it.kind == kind && it.scope == scope }
    fun addWatch(unitId: String, kind: WatchKind, scope: String) {
        state.update { addIfMissing(kind, scope, unitId, it) }
    }
    fun removeWatch(unitId: String, kind: WatchKind, scope: String) {
        state.update { withoutEntry(unitId, kind, scope, it) }
    }
    /**
     * An entry that is present is removed, otherwise one is added; toggling twice from absent
     * leaves it absent.
     */
    fun toggleWatch(unitId: String, kind: WatchKind, scope: String) {
        if (containsWatch(unitId, kind, scope)) removeWatch(unitId, kind, scope)
        else addWatch(unitId, kind, scope)
    }

    private fun addIfMissing(
        kind: WatchKind,
        scope: String,
        name: String,
        list: List<WatchEntry>,
    ): List<WatchEntry> {
        // A duplicate returns the same list unchanged, so repeated adds never create a second
        // entry.
        if (list.any { it.name == name && it.kind == kind && it.scope == scope }) return list
        return list + WatchEntry(kind, scope, name)
    }

    private fun withoutEntry(
        name: String,
        kind: WatchKind,
        scope: String,
        list: List<WatchEntry>,
    ): List<WatchEntry> =
        list.filterNot { it.name == name && it.kind == kind && it.scope == scope }
}
