package ge.devtool.app.util

/** What a finished process printed and its exit code. */
data class ProcessOutput(val exitCode: Int, val stdout: String, val stderr: String)
