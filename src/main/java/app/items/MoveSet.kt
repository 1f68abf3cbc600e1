/*
 * Aliases name entry folders, entries, items and albums by role for MoveSet, which lists the rows
 * a change added, per type.
 */
package app.items

typealias Container = Chapter
typealias Member = FieldDecl
typealias Definition = FlowDefinition
typealias Reference = Album

/** The rows a change added, per list. */
data class MoveSet(
    val containers: List<Container>,
    val members: List<Member>,
    val definitions: List<Definition>,
    val references: List<Reference>,
)
