/*
 * Runs an external command to completion and returns its exit code with both outputs as text,
 * killing the command once a time limit passes.
 */
package ge.devtool.app.util

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/** Runs external programs to completion. */
object ProcessRunner {
    /**
     * Starts [argv], reads stdout and stderr on threads of their own so neither blocks the other,
     * and waits up to [timeout]. A program still running then is destroyed and an [IOException] is
     * thrown.
     */
    fun runBlocking(argv: List<String>, timeout: Duration): ProcessOutput {
        val process = ProcessBuilder(argv).start()
        // Closing stdin gives the program end of input at once, so a program that reads stdin does
        // not wait forever.
        process.outputStream.close()
        // Both readers start before waitFor, because a program that fills an unread pipe buffer
        // would block and never exit.
        val stdout = readAll(process.inputStream)
        val stderr = readAll(process.errorStream)
        if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            // The reader threads are daemons, so a read that never ends cannot keep the JVM alive.
            process.destroyForcibly()
            throw IOException("${argv.firstOrNull()} timed out after $timeout")
        }
        // Each get blocks until its reader reaches end of stream, which can come after the exit; a
        // read failure surfaces as an ExecutionException.
        return ProcessOutput(process.exitValue(), stdout.get(), stderr.get())
    }

    private fun readAll(stream: InputStream): FutureTask<String> =
        FutureTask { stream.bufferedReader().use { it.readText() } }.also { Thread(it).apply { isDaemon = true }.start() }
}
