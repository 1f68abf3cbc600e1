/*
 * Finds the item and album rows whose tags point at any key in a given set.
 */
package app.items

/** Which rows point at a key through their tags: a tag points at K when it is K or ends in `::K`. */
object SymbolUsages {
    fun usersOf(keys: Set<String>, references: List<Album>): List<Album> =
        references.filter { pointsAt(it.tags, keys) }

    /**
     * Matching items come before matching albums, in one untyped list.
     */
    fun usersOf(keys: Set<String>, definitions: List<FlowDefinition>, references: List<Album>): List<Any> =
        definitions.filter { pointsAt(it.tags, keys) } + usersOf(keys, references)

    /**
     * Key "abc" is matched by the tags "abc" and "chain::abc", but not by "xabc".
     */
    private fun pointsAt(tags: List<String>, keys: Set<String>): Boolean =
        tags.any { tag -> tag in keys || keys.any { tag.endsWith("::$it") } }
}
