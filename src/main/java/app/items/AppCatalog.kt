/*
 * Keeps an observable list of the built-in items followed by the source's installed entries, and
 * finds items by id. refresh leaves everything unchanged and returns false when the source reports
 * no data; otherwise it rereads the entries and republishes the combined list.
 */
package app.items

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppCatalog(
    private val source: AppSource
) : CatalogApi {
    private val installedFlow: MutableStateFlow<List<AppItem>> = MutableStateFlow(source.entries)
    private val combinedFlow: MutableStateFlow<List<AppItem>> = MutableStateFlow(
        AppItem.builtIns() + installedFlow.value)
    val itemsFlow: StateFlow<List<AppItem>> = combinedFlow.asStateFlow()

    fun refresh(): Boolean {
        if (!source.hasData()) return false
        installedFlow.value = source.entries
        combinedFlow.value = AppItem.builtIns() + installedFlow.value
        return true
    }

    /** Built-in items are matched before installed ones. */
    override fun findItem(key: String?): AppItem? {
        if (key == null) return null
        // When both lists hold the same id, the built-in wins; the rest are looked up in
        // installedFlow, not in the combined list.
        AppItem.builtIns().firstOrNull { it.id == key }?.let { return it }
        return installedFlow.value.firstOrNull { it.id == key }
    }
}
