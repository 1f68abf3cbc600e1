/*
 * Serializable watcher name whose level defaults to 1; levels spans 1 to 3.
 */
package app.items

import kotlinx.serialization.Serializable

@Serializable
data class Watcher(val name: String, val level: Int = 1) {
    companion object {
        val levels = 1..3
    }
}
