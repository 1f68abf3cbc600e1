/*
 * Orders indexed values by ascending index, ignoring the values themselves.
 */
package app.items

internal class IndexComparator<T> : Comparator<IndexedValue<T>> {
    override fun compare(a: IndexedValue<T>, b: IndexedValue<T>): Int = compareValues(a.index, b.index)
}
