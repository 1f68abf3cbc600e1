/*
 * Records what a change to the project state removed, altered and added, and later plays such a
 * record back onto the state. Both public methods hold store.lock and bump store.version.
 * applyChange snapshots six lists, runs the change and compares before and after. It produces
 * removed rows with their old positions, pairs of unequal rows sharing a key, and newly keyed
 * rows. applyDiff drops the rows UnusedSymbolFinder reports, reinserts recorded rows at their
 * positions and replaces changed rows with each pair's previous value. It then resolves name
 * clashes through mergeSelection, writes each list to the editor flows and finally pushes a
 * snapshot to the coordinator.
 */
package app.items

class ListSyncer(
    private val store: ProjectState,
    private val coordinator: Coordinator,
) : DiffSource {

    /**
     * Holding the lock while change() runs means no other applyChange or applyDiff can interleave
     * between reading the before-lists and comparing them with the after-lists.
     */
    override fun applyChange(change: () -> Unit): DiffResult = synchronized(store.lock) {
        store.version++
        val projectsBefore = store.projects.value
        val tabsBefore = store.tabs.value
        val sessionsBefore = store.sessions.value
        val itemsBefore = store.items.value
        val foldersBefore = store.folders.value
        val groupsBefore = store.groups.value
        change()
        // Example for tabs: before [a, b], after [b', c] with b' unequal to b gives removed [(0,
        // a)], the pair (b, b') and the new row [c].
        DiffResult(
            findRemovedIndexed(projectsBefore, store.projects.value) { it.key },
            findRemovedIndexed(tabsBefore, store.tabs.value) { it.key },
            findRemovedIndexed(sessionsBefore, store.sessions.value) { it.key },
            findRemovedIndexed(itemsBefore, store.items.value) { it.key },
            findRemovedIndexed(foldersBefore, store.folders.value) { it.key },
            findRemovedIndexed(groupsBefore, store.groups.value) { it.key },
            pairByKey(itemsBefore, store.items.value) { it.key },
            pairByKey(groupsBefore, store.groups.value) { it.key },
            pairByKey(sessionsBefore, store.sessions.value) { it.key },
            pairByKey(tabsBefore, store.tabs.value) { it.key },
            MoveSet(
                filterNewKeys(tabsBefore, store.tabs.value) { it.key },
                filterNewKeys(sessionsBefore, store.sessions.value) { it.key },
                filterNewKeys(itemsBefore, store.items.value) { it.key },
                filterNewKeys(groupsBefore, store.groups.value) { it.key }
            )
        )
    }

    /**
     * Returns how many entries could not be undone: the kept count from UnusedSymbolFinder plus,
     * per kind, the pairs whose current row no longer equals the pair's item.
     */
    override fun applyDiff(diff: DiffResult): Int = synchronized(store.lock) {
        store.version++
        val editor = store.state
        // The version bump and the state read above still happen when the diff is empty.
        if (diff.isEmpty) return 0
        // Keys in packages, flows, pipelines and chains are removed from tabs, sessions, items and
        // groups respectively before the recorded rows are reinserted.
        val unused =
            UnusedSymbolFinder.findUnused(
                diff.moves,
                store.tabs.value,
                store.sessions.value,
                store.items.value,
                store.groups.value
            )
        val notUndone = unused.kept
        // Projects and folders only receive reinserts here; they take no part in unused filtering,
        // pair reverting or name merging.
        editor.projectsFlow.value = insertAt(store.projects.value, diff.projectInserts) { it.key }
        val tabsLeft = store.tabs.value.filter {
            it.key !in unused.packages
        }
        val tabsRestored = insertAt(tabsLeft, diff.tabInserts) { it.key }
        // countChanged runs on the restored list before replaceMatched, so it sees rows as they
        // were before reverting.
        val notUndoneWithTabs = notUndone + countChanged(tabsRestored, diff.tabPairs) { it.key }
        editor.tabsFlow.value = replaceMatched(tabsRestored, diff.tabPairs) { it.key }
        val sessionsNow = store.sessions.value
        val sessionsLeft = sessionsNow.filter {
            it.key !in unused.flows
        }
        val sessionsRestored = insertAt(sessionsLeft, diff.sessionInserts) { it.key }
        val notUndoneWithSessions = notUndoneWithTabs + countChanged(sessionsRestored, diff.sessionPairs) { it.key }
        val sessionsReverted = replaceMatched(sessionsRestored, diff.sessionPairs) { it.key }
        // sessionsNow is the keep list, so rows equal to a current session stay untouched. Only
        // reinserted or reverted sessions whose name already exists under the same projectId and
        // folderId pair get a new name.
        editor.sessionsFlow.value =
            mergeSelection(
                sessionsReverted,
                sessionsNow,
                { it.name },
                { it.projectId to it.folderId },
                { session, name -> session.copy(name = name) }
            )
        editor.foldersFlow.value = insertAt(store.folders.value, diff.folderInserts) { it.key }
        val itemsNow = store.items.value
        val itemsLeft = itemsNow.filter {
            it.key !in unused.pipelines
        }
        val itemsRestored = insertAt(itemsLeft, diff.itemInserts) { it.key }
        val notUndoneWithItems = notUndoneWithSessions + countChanged(itemsRestored, diff.itemPairs) { it.key }
        val itemsReverted = replaceMatched(itemsRestored, diff.itemPairs) { it.key }
        val folderKeys =
            store.folders.value.mapTo(hashSetOf()) { it.key }
        // Items pointing at a folder that no longer exists lose their folder reference.
        editor.itemsFlow.value =
            mergeSelection(
                itemsReverted.map {
                    // takeUnless yields null for a dangling group and the elvis then copies the
                    // item with a null group. Items with a null or known group pass through
                    // unchanged.
                    it.takeUnless {
                        it.group != null
                                && it.group !in folderKeys
                    }
                        ?: it.copy(group = null)
                },
                itemsNow,
                { it.name },
                { it.kind to it.group },
                { item, name -> item.copy(name = name) }
            )
        val groupsNow = store.groups.value
        val groupsLeft = groupsNow.filter {
            it.key !in unused.chains
        }
        val groupsRestored = insertAt(groupsLeft, diff.groupInserts) { it.key }
        val notUndoneWithGroups = notUndoneWithItems + countChanged(groupsRestored, diff.groupPairs) { it.key }
        val groupsReverted = replaceMatched(groupsRestored, diff.groupPairs) { it.key }
        editor.groupsFlow.value =
            mergeSelection(
                groupsReverted,
                groupsNow,
                { it.name },
                { it.group },
                { group, name -> group.copy(name = name) }
            )
        // Fills the active project only when unset, using the first project, or null when there
        // are none.
        if (editor.activeProjectFlow.value == null)
            editor.activeProjectFlow.value = store.projects.value.firstOrNull()
        // Runs after all six flows are written and while the lock is still held.
        coordinator.pushSnapshot()
        notUndoneWithGroups
    }

    /**
     * Rows of [current] that are not in [keep] and whose text already exists for the same
     * owner among the kept rows get a replacement text from [TextIndex]; the other new rows
     * are registered in the index as they are.
     */
    private fun <T> mergeSelection(current: List<T>, keep: List<T>, key: (T) -> String, sel: (T) -> Any?, rename: (T, String) -> T): List<T> {
        // Membership uses equals, so a row differing from a kept row in any field is treated as
        // new.
        val keepSet = keep.toHashSet()
        // When nothing is new, the list comes back as is and no TextIndex is built.
        if (current.all(keepSet::contains)) return current
        val keptRows = current.filter(keepSet::contains)
        val aliasMap = TextIndex(keptRows, key, sel)
        // Collisions are judged against kept rows only, before any new row is registered.
        val colliding = current
            .filterTo(hashSetOf()) {
                it !in keepSet && aliasMap.containsText(sel(it), key(it))
            }
        // Non-colliding new rows are registered before any renaming, so they are already in the
        // index when matchAndAdd runs.
        current
            .forEach {
                if (it !in keepSet && it !in colliding) aliasMap.addWord(sel(it), key(it))
            }
        // Order and length of current are kept; only colliding rows are swapped for renamed
        // copies.
        return current.map {
            if (it in colliding) rename(it, aliasMap.matchAndAdd(it, sel(it))) else it
        }
    }

    /** Counts pairs whose current element with the same key differs from the pair's item. */
    private fun <T> countChanged(element: List<T>, pairs: List<KeyedPair<T>>, key: (T) -> String): Int {
        if (pairs.isEmpty()) return 0
        // If keys repeat, associateBy keeps the last row for each key.
        val elementByKey = element.associateBy(key)

        var c = 0
        pairs.forEach {
            val item = it.item
            val current = elementByKey[key(item)]
            // Example: pairs for keys x and y, where current x equals its item and y differs,
            // count 1. A pair whose key is absent is not counted.
            if (current == null
                || current == item
            ) return@forEach
            c++
        }
        return c
    }

    /**
     * Indices are positions in old. Example: old [a, b, c], new [a, c] gives [(1, b)].
     */
    private fun <T : Any> findRemovedIndexed(old: List<T>, new: List<T>, key: (T) -> String): List<IndexedValue<T>> {
        val newKeys = new.mapTo(hashSetOf(), key)
        return old.withIndex().filter { (_, value) ->
            !newKeys.contains(key(value))
        }
    }

    /**
     * Keeps the order of new; a key already in old is not new even if its value changed.
     */
    private fun <T : Any> filterNewKeys(old: List<T>, new: List<T>, key: (T) -> String): List<T> {
        val oldKeys = old.mapTo(hashSetOf(), key)
        return new.filter { key(it) !in oldKeys }
    }

    /**
     * Keys present on only one side give no pair, and equal values are skipped.
     */
    private fun <T : Any> pairByKey(old: List<T>, new: List<T>, key: (T) -> String): List<KeyedPair<T>> {
        val newByKey = new.associateBy(key)

        return old.mapNotNull { o ->
            val n = newByKey[key(o)] ?: return@mapNotNull null
            n.takeUnless { o == n }?.let { KeyedPair(o, n) }
        }
    }

    private fun <T : Any> insertAt(list: List<T>, inserts: List<IndexedValue<T>>, key: (T) -> String): List<T> =
        if (inserts.isEmpty()) list else run {
            val result = list.toMutableList()
            val existingKeys = list.mapTo(hashSetOf(), key)
            // Ascending order lets each index refer to the list with earlier inserts applied.
            // Example: [a, c] with (3, d) and (1, b) becomes [a, b, c], then [a, b, c, d].
            inserts
                .sortedWith(IndexComparator())
                .forEach { (index, item) ->
                    if (key(item) in existingKeys) return@forEach
                    // An index past the end is clamped, so the row is appended.
                    result.add(index.coerceAtMost(result.size), item)
                }
            result
        }

    /** Replaces elements that still equal a pair's item with that pair's previous value. */
    private fun <T : Any> replaceMatched(list: List<T>, pairs: List<KeyedPair<T>>, key: (T) -> String): List<T> {
        if (pairs.isEmpty()) return list
        // On duplicate item keys the last pair wins.
        val pairByItem = pairs.associateBy { key(it.item) }

        return list.map { item ->
            val pair = pairByItem[key(item)] ?: return@map item
            // A row edited again since the pair was recorded is left as it is.
            if (pair.item != item) return@map item
            // A null previous leaves the row unchanged.
            pair.previous ?: item
        }
    }

}
