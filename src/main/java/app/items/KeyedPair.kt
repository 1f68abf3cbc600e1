package app.items

/** A row before ([previous]) and after ([item]) a change. */
data class KeyedPair<T>(val previous: T?, val item: T)
