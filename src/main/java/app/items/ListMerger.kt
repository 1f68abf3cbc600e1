/*
 * Prunes removed names from the unit list unless a dependent list still uses them, comparing names
 * trimmed and lower-cased.
 */
package app.items

/** Keeps the unit list in step with the names the items, albums and saved searches use. */
object ListMerger {
    /** The trimmed, lower-cased name; null when blank. */
    fun normalizeKey(name: String): String? = name.trim().lowercase().takeIf { it.isNotEmpty() }

    /** [incoming] without the links of [removedNames] that no list of [dependentLists] still uses. */
    fun merge(incoming: List<Link>, removedNames: Collection<String>, dependentLists: List<List<String>>): List<Link> {
        val removed = removedNames.mapNotNullTo(HashSet(), ::normalizeKey)
        // With nothing removed, the incoming list is returned unchanged.
        if (removed.isEmpty()) return incoming
        val used = dependentLists.flatten().mapNotNullTo(HashSet(), ::normalizeKey)
        // A blank link name normalizes to null, which is never among the removed names, so it is
        // kept. Removing "Kg" drops a link "kg " unless some list still holds "KG".
        return incoming.filter { link -> normalizeKey(link.name).let { it !in removed || it in used } }
    }
}
