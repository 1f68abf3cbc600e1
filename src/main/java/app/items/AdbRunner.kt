package app.items

import ge.devtool.app.util.AdbCommandRunner

internal object AdbRunner : StringFormatter {
    /**
     * Passes the serial and arguments through unchanged.
     */
    override fun format(serial: String, vararg args: String): String = AdbCommandRunner.execute(serial, *args)
}
