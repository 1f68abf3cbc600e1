/*
 * Position 2 with name "tap" gives "2_tap", or "step_2_tap" with the prefix.
 */
package app.items

/** Option keys: a tag's position plus its name (read back by [remapSteps] and [remapStepsWithPrefix]). */
object KeyBuilder {
    fun build(position: Int, name: String): String = "${position}_$name"

    fun withPrefix(position: Int, name: String): String = "step_${position}_$name"
}
