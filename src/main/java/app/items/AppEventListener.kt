/*
 * Callback that the JVM shutdown hook registered by AppEvents runs.
 */
package app.items

interface AppEventListener {
    fun onAppExit()
}
