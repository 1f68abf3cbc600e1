/*
 * Runs QueryEngine searches over the store's lists, reading them all while holding the store lock.
 */
package app.items

/** Searches the store through the shared [QueryEngine]. */
internal class StoreQueries(private val store: ProjectState) : QueryApi {
    override fun lookupOne(query: String): Any? = synchronized(store.lock) {
        QueryEngine.search(
            query,
            apps = store.projects.value,
            bundles = store.tabs.value,
            devices = store.sessions.value,
            pipelines = store.items.value,
        )
    }

    /**
     * Unlike lookupOne, this also passes the groups list as chains.
     */
    override fun lookupAll(query: String): Any? = synchronized(store.lock) {
        QueryEngine.search(
            query,
            apps = store.projects.value,
            bundles = store.tabs.value,
            devices = store.sessions.value,
            pipelines = store.items.value,
            chains = store.groups.value,
        )
    }
}
