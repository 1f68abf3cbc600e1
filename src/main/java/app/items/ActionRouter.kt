/*
 * Declares adding a text entry, and replacing or removing one by its id.
 */
package app.items

/** Projects. */
interface ActionRouter {
    fun addEntry(text: String)
    fun editEntry(id: String, text: String)
    fun removeEntry(id: String)
}
