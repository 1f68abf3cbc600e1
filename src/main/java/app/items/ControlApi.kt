/*
 * Declares an availability check and a refresh trigger.
 */
package app.items

interface ControlApi {
    fun isAvailable(): Boolean
    fun refresh()
}
