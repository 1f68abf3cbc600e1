package app.items

/**
 * An index from a *key* to the texts of the items under it. It answers
 * "does this key already have an item matching this text?" from a per-key
 * cache instead of re-scanning the item list.
 */
internal class TextIndex<T>(
    private val items: List<T>,
    private val textOf: (T) -> String,
    private val keyOf: (T) -> Any?,
) {
    /**
     * Per key, the texts of its items. A key's list is filled from items on its first lookup, so
     * later changes to items never reach it.
     */
    private val cache = HashMap<Any?, MutableList<String>>()

    /** The texts of every item under [key]. Built on first use, then cached and extended in place. */
    private fun textsFor(key: Any?): MutableList<String> =
        cache.getOrPut(key) { items.filter { keyOf(it) == key }.map(textOf).toMutableList() }

    /** Does [key] already have an item matching [text]? */
    fun containsText(key: Any?, text: String): Boolean =
        textsFor(key).any { ItemLookup.matches(it, text) }

    /** Add [owner]'s text under [key] unless it is already there. True when [owner] is under [key] or its text was added. */
    fun addIfAbsent(owner: T, key: Any?): Boolean =
        keyOf(owner) == key || (!containsText(key, textOf(owner)) && textsFor(key).add(textOf(owner)))

    /** Record a new [text] as an entry of [key]. */
    fun addWord(key: Any?, text: String) {
        // Added without a match check, so the same text can appear twice under a key.
        textsFor(key).add(text)
    }

    /** Resolve [owner]'s text against the entries of [key], store the chosen spelling under [key] and return it. */
    fun matchAndAdd(owner: T, key: Any?): String {
        val chosen = ItemLookup.uniqueName(textOf(owner)) { containsText(key, it) }
        // Stored so that later containsText calls on this key see the chosen text.
        textsFor(key).add(chosen)
        return chosen
    }
}
