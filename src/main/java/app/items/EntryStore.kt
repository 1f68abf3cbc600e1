package app.items

/**
 * Keeps the list of entries; adding an entry that is already present changes nothing.
 */
class EntryStore(private val store: ProjectState, private val saver: Coordinator) : ShellApi {
    override fun addEntry(entry: Tag) {
        // Duplicates are found by equality, and a duplicate leaves the list unchanged.
        updateEntries { if (entry in it) it else it + entry }
    }

    override fun clearEntries() {
        updateEntries { emptyList() }
    }

    private fun updateEntries(mutate: (List<Tag>) -> List<Tag>) {
        synchronized(store.lock) {
            store.version += 1
            val state = store.state
            val updated = mutate(store.tags.value)

            // An unchanged list is neither published nor saved, though the version was already
            // raised.
            if (updated == store.tags.value) return

            state.tagsFlow.value = updated
            saver.pushSnapshot()
        }
    }
}
