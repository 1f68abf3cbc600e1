package app.items

/**
 * A unit's packages and the flows attached to them.
 */
data class UnitTree(
    val packages: List<Chapter>,
    val flows: List<FieldDecl>
)
