/*
 * Declares a source of installed profiles and a check for whether it holds data.
 */
package app.items

/** Where installed profiles come from. */
interface AppSource {
    val entries: List<AppItem>
    fun hasData(): Boolean
}
