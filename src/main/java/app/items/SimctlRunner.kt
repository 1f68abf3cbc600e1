/*
 * Runs xcrun simctl with the given arguments and returns its standard output. The default runner
 * blocks with a 15-second timeout, and the constructor accepts a replacement runner.
 */
package app.items

import ge.devtool.app.util.ProcessOutput
import ge.devtool.app.util.ProcessRunner
import java.io.IOException
import kotlin.time.Duration.Companion.seconds

internal class SimctlRunner(
    private val runner: (List<String>) -> ProcessOutput = ::runProcess,
) : Joiner {

    override fun join(vararg args: String): String {
        val out = runner(listOf("xcrun", "simctl") + args)
        if (out.exitCode != 0) {
            // A nonzero exit becomes an IOException naming the subcommand and at most 200
            // characters of trimmed stderr.
            throw IOException(
                "simctl ${args.firstOrNull().orEmpty()} exited " +
                    "${out.exitCode}: ${out.stderr.trim().take(200)}",
            )
        }
        return out.stdout
    }

    private companion object {
        val TIMEOUT = 15.seconds

        fun runProcess(argv: List<String>): ProcessOutput =
            ProcessRunner.runBlocking(argv, timeout = TIMEOUT)
    }
}
