package ge.devtool.app.util

import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/** Runs external programs to completion. */
object ProcessRunner {
    /**
     * Starts [argv], reads stdout and stderr side by side so neither blocks the other, and waits up
     * to [timeout]. A program still running then is destroyed and an [IOException] is thrown.
     */
    fun runBlocking(argv: List<String>, timeout: Duration): ProcessOutput {
        val process = ProcessBuilder(argv).start()
        process.outputStream.close()
        val stdout = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().readText() }
        val stderr = CompletableFuture.supplyAsync { process.errorStream.bufferedReader().readText() }
        if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            throw IOException("${argv.firstOrNull()} timed out after $timeout")
        }
        return ProcessOutput(process.exitValue(), stdout.join(), stderr.join())
    }
}
