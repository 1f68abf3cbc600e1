/*
 * Records what one change did: rows with their list positions, before-and-after pairs for changed
 * rows, and the added rows in moves.
 */
package app.items

/** What a change did: the rows it removed (with their places), changed and added. */
data class DiffResult(
    val projectInserts: List<IndexedValue<AppRef>>,
    val tabInserts: List<IndexedValue<Chapter>>,
    val sessionInserts: List<IndexedValue<FieldDecl>>,
    val itemInserts: List<IndexedValue<FlowDefinition>>,
    val folderInserts: List<IndexedValue<Filter>>,
    val groupInserts: List<IndexedValue<Album>>,
    val itemPairs: List<KeyedPair<FlowDefinition>>,
    val groupPairs: List<KeyedPair<Album>>,
    val sessionPairs: List<KeyedPair<FieldDecl>>,
    val tabPairs: List<KeyedPair<Chapter>>,
    val moves: MoveSet,
) {
    /**
     * True only when all six positioned lists, all four pair lists and all four move lists are
     * empty; a single changed item makes it false.
     */
    val isEmpty: Boolean
        get() = listOf(projectInserts, tabInserts, sessionInserts, itemInserts, folderInserts, groupInserts).all { it.isEmpty() } &&
            listOf(itemPairs, groupPairs, sessionPairs, tabPairs).all { it.isEmpty() } &&
            listOf(moves.containers, moves.members, moves.definitions, moves.references).all { it.isEmpty() }
}
