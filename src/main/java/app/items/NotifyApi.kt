/*
 * Exposes the unit list and replaces it, naming the units removed.
 */
package app.items

import kotlinx.coroutines.flow.StateFlow

/** The unit list. */
interface NotifyApi {
    val units: StateFlow<List<Link>>
    fun replaceUnits(links: List<Link>, removedNames: Set<String>)
}
