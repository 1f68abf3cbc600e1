/*
 * Runs one adb command against one device and turns a non-zero exit into an exception. For
 * example, execute("emulator-5554", "shell", "wm", "density", "320") runs adb -s emulator-5554
 * shell wm density 320.
 */
package ge.devtool.app.util

import java.io.IOException
import kotlin.time.Duration.Companion.seconds

/** Runs `adb -s <serial> …` for one device; `adb` is found on PATH. */
object AdbCommandRunner {
    private val TIMEOUT = 15.seconds

    /** Returns stdout; a non-zero exit throws an [IOException] with the command, the code and stderr. */
    fun execute(serial: String, vararg args: String): String {
        val out = ProcessRunner.runBlocking(listOf("adb", "-s", serial) + args, TIMEOUT)
        if (out.exitCode != 0) {
            // The message names only the first argument and at most 200 characters of trimmed
            // stderr, as in "adb shell exited 1: …".
            throw IOException(
                "adb ${args.firstOrNull().orEmpty()} exited ${out.exitCode}: ${out.stderr.trim().take(200)}",
            )
        }
        return out.stdout
    }
}
