package app.items

/**
 * Detects loops among albums that are linked by chain:: tags.
 */
object Validator {
    /** True when linking [itemId] to [chainId] would close a cycle through `chain::` tags. */
    fun createsCycle(albums: List<Album>, itemId: String, chainId: String): Boolean {
        val byId = albums.associateBy { it.id }
        val seen = HashSet<String>()
        // Walks from chainId through the chain:: targets; reaching itemId means the new link would
        // close a loop.
        val pending = ArrayDeque(listOf(chainId))
        while (pending.isNotEmpty()) {
            val id = pending.removeLast()
            if (id == itemId) return true
            // seen prevents revisits, so an existing loop that does not pass through itemId still
            // ends; an unknown id adds nothing.
            if (!seen.add(id)) continue
            byId[id]?.tags?.forEach { if (it.startsWith("chain::")) pending.addLast(it.removePrefix("chain::")) }
        }
        return false
    }
}
