package app.items

import kotlinx.coroutines.flow.StateFlow

/**
 * The unit catalogue.
 *
 * Replacing the units also drops the removed names from every item, group and variable.
 */
class UnitStore(private val store: ProjectState, private val saver: Coordinator) : NotifyApi {
    override val units: StateFlow<List<Link>> = store.links

    override fun replaceUnits(links: List<Link>, removedNames: Set<String>) {
        synchronized(store.lock) {
            // The version goes up even when the call turns out to change nothing.
            store.version += 1
            val state = store.state

            // Compared by their normalized keys.
            val removed = removedNames.mapNotNullTo(HashSet(), ListMerger::normalizeKey)

            // Drops every name whose normalized key was removed.
            fun drop(units: List<String>): List<String> =
                units.filterNot { ListMerger.normalizeKey(it) in removed }

            // Lists that lose no name keep their old instance, so the equality check below can
            // find no change.
            val items = store.items.value.map { item ->
                val kept = drop(item.links)

                if (kept == item.links) item
                else item.copy(links = kept)
            }
            val groups = store.groups.value.map { group ->
                val kept = drop(group.links)

                if (kept == group.links) group
                else group.copy(links = kept)
            }
            val saved = store.variables.value.map { search ->
                val kept = drop(search.tags)

                if (kept == search.tags) search
                else search.copy(tags = kept)
            }

            // The new unit list also takes the names that items, groups and variables still use into account.
            val merged = ListMerger.merge(
                incoming = links,
                removedNames = removed,
                dependentLists = items.map { it.links } + groups.map { it.links } + saved.map { it.tags }
            )

            // Only publishes and saves when something changed.
            val before = listOf(store.links.value, store.items.value, store.groups.value, store.variables.value)
            val after = listOf(merged, items, groups, saved)

            // Nothing changed, so nothing is published or saved. Returning here still releases the
            // lock.
            if (before == after) return

            // All four flows are set under the lock before pushSnapshot is called, so no caller
            // sees links from one update and items from another.
            state.linksFlow.value = merged
            state.itemsFlow.value = items
            state.groupsFlow.value = groups
            state.variablesFlow.value = saved

            saver.pushSnapshot()
        }
    }
}
