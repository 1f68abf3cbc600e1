/*
 * Keeps exit listeners in a copy-on-write list, so a listener can be added while the hook
 * iterates. The single shutdown hook is registered when the object is first used.
 */
package app.items

import java.util.concurrent.CopyOnWriteArrayList

/** Tells the listeners when the JVM exits, so pending writes reach the disk. */
object AppEvents {
    private val listeners = CopyOnWriteArrayList<AppEventListener>()

    init {
        Runtime.getRuntime().addShutdownHook(Thread { listeners.forEach { it.onAppExit() } })
    }

    fun addListener(listener: AppEventListener) {
        listeners += listener
    }
}
