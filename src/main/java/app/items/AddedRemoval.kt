/*
 * Groups four sets of strings with an integer count named kept.
 */
package app.items

data class AddedRemoval(
    val packages: Set<String>,
    val flows: Set<String>,
    val pipelines: Set<String>,
    val chains: Set<String>,
    val kept: Int,
)
