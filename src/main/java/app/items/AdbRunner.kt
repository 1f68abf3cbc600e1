package app.items

import ge.devtool.app.util.AdbCommandRunner

internal object AdbRunner : StringFormatter {
    /**
     * Passes the subcommand and arguments through unchanged.
     */
    override fun format(sub: String, vararg args: String): String = AdbCommandRunner.execute(sub, *args)
}
