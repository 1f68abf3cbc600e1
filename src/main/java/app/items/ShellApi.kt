/*
 * Declares appending one log entry and clearing all entries.
 */
package app.items

/** Log entries. */
interface ShellApi {
    fun addEntry(entry: Tag)
    fun clearEntries()
}
