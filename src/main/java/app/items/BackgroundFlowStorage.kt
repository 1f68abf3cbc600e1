package app.items

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppNotifications
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Flush-before-read decorator: reads first wait for any pending write. [save] hands the snapshot
 * to a single-thread executor; the latest pending snapshot wins and older ones are dropped.
 */
class BackgroundFlowStorage(private val storage: FlowStore) : FlowStore, AppEventListener {

    private val pending = AtomicReference<FlowProject?>(null)

    init {
        AppEvents.addListener(this)
    }

    override fun save(project: FlowProject) {
        // Only schedule a write if none is pending; the queued write takes the newest snapshot.
        if (pending.getAndSet(project) == null) writer.execute { writePending() }
    }

    override fun load(): FlowProject {
        flush()
        return storage.load()
    }

    override fun exists(): Boolean {
        flush()
        return storage.exists()
    }

    override fun hasChanges(): Boolean {
        flush()
        return storage.hasChanges()
    }

    /** Pending writes reach the disk before the JVM exits. */
    override fun onAppExit() = flush()

    fun flush() {
        // Runs behind any queued write on the single writer thread; waits at most 30 seconds, then
        // throws TimeoutException.
        writer.submit(Runnable { writePending() }).get(30, TimeUnit.SECONDS)
    }

    private fun writePending() {
        // Clearing before writing lets a save made during the write queue a new write instead of
        // being lost.
        val snapshot = pending.getAndSet(null) ?: return
        try {
            // On failure this snapshot is dropped, not retried.
            storage.save(snapshot)
        } catch (e: Throwable) {
            // This snapshot is not on disk; report it.
            AppLogger.e("BackgroundFlowStorage", "Could not save the project", e)
            AppNotifications.error("Could not save flows — recent changes are not on disk", e.message)
        }
    }

    private companion object {
        /**
         * One writer is shared by all instances; as a daemon thread it does not keep the JVM
         * alive.
         */
        val writer: ExecutorService = Executors.newSingleThreadExecutor { r ->
            Thread(r, "project-writer").apply { isDaemon = true }
        }
    }
}
