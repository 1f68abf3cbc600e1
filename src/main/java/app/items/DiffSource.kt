/*
 * Declares running a change to capture its DiffResult, and applying a diff that returns a count.
 */
package app.items

/** Changes that can be undone. */
interface DiffSource {
    fun applyChange(change: () -> Unit): DiffResult
    fun applyDiff(diff: DiffResult): Int
}
