/*
 * Exposes saved searches as a StateFlow and saves or removes them by name.
 */
package app.items

import kotlinx.coroutines.flow.StateFlow

/** Saved searches. */
interface PipelineApi {
    val searches: StateFlow<List<SavedSearch>>
    fun saveSearch(search: SavedSearch, oldName: String?): Boolean
    fun removeSearch(name: String)
}
