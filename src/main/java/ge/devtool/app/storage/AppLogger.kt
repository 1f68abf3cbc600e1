/*
 * Prints one line per message to standard error, prefixed with the level letter and tag, for
 * example "W/Sync: failed", then any error's stack trace.
 */
package ge.devtool.app.storage

/** Writes one line per message to System.err, then the error's stack trace. */
object AppLogger {
    fun i(tag: String, message: String, error: Throwable? = null) = log('I', tag, message, error)
    fun w(tag: String, message: String, error: Throwable? = null) = log('W', tag, message, error)
    fun e(tag: String, message: String, error: Throwable? = null) = log('E', tag, message, error)

    /**
     * All three levels share this path, and none of them is filtered out.
     */
    private fun log(level: Char, tag: String, message: String, error: Throwable?) {
        System.err.println("$level/$tag: $message")
        error?.printStackTrace()
    }
}
