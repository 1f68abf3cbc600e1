/*
 * Reads, changes, restores and resets display, animation, network, battery, locale and developer
 * settings on connected Android and iOS devices by running command lines through two injected
 * runners. Android work goes through runAdb, and iOS work goes through uiCommandRunner.
 * captureSettings is meant to run before applyProfile, because restoreOriginal writes back only
 * what was captured, and only for the settings the profile touched. Every public call builds a
 * list of user-facing log lines in order: a header line, one line per setting, then a footer. A
 * line containing ⚠️ marks a step that failed or was skipped.
 */
package app.items

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Observes and changes real device settings on connected Android and iOS devices.
 * @param shellExecutor Runs ADB commands and returns their output
 * @param uiCommandRunner Runs iOS simulator commands and returns their output
 */
class DeviceConfigurator(
    private val shellExecutor: StringFormatter = AdbRunner,
    private val uiCommandRunner: Joiner = SimctlRunner()
) : IDeviceConfigurator {
    /**
     * Switches to Dispatchers.IO because each capture runs blocking device commands one after
     * another.
     */
    override suspend fun captureSettings(device: ConnectedDevice): DeviceSettings =
        withContext(Dispatchers.IO) {
            when (device.platform) {
                DevicePlatform.ANDROID -> captureAndroid(device.serial)
                DevicePlatform.IOS -> captureIos(device.serial)
            }
        }
    /**
     * The footer reports profile.settingCount as given and does not count the lines written in
     * between.
     */
    override suspend fun applyProfile(
        device: ConnectedDevice,
        profile: AppItem
    ): List<String> = withContext(Dispatchers.IO) {
        val log = mutableListOf<String>()
        log += "📱 Applying profile: ${profile.icon} ${profile.name}"
        when (device.platform) {
            DevicePlatform.ANDROID -> applyAndroidProfile(device.serial, profile, log)
            DevicePlatform.IOS -> applyIosProfile(device.serial, profile, log)
        }
        log += "✅ Profile applied (${profile.settingCount} settings)"
        log
    }
    /**
     * Dispatches on settings.platform, so the device is identified by the captured serial rather
     * than by a ConnectedDevice.
     */
    override suspend fun restoreOriginal(
        settings: DeviceSettings,
        profile: AppItem
    ): List<String> = withContext(Dispatchers.IO) {
        val log = mutableListOf<String>()
        log += "↩️ Restoring device to original state…"
        when (settings.platform) {
            DevicePlatform.ANDROID -> restoreAndroid(settings, profile, log)
            DevicePlatform.IOS -> restoreIos(settings, profile, log)
        }
        // Every warning added during the restore contains ⚠️, from a missing capture or a failed
        // command, so a single such line turns the footer into the partial message.
        val incomplete = log.any { "⚠️" in it }
        log += if (incomplete) "⚠️ Device only partly restored" else "✅ Device restored to original state"
        log
    }
    /**
     * Writes fixed default values and ignores any captured state, so settings that were
     * non-default before a profile was applied are not brought back.
     */
    override suspend fun resetToDefaults(device: ConnectedDevice): List<String> =
        withContext(Dispatchers.IO) {
            val log = mutableListOf<String>()
            log += "↩️ Reverting device to defaults…"
            when (device.platform) {
                DevicePlatform.ANDROID -> resetAndroid(device.serial, log)
                DevicePlatform.IOS -> resetIos(device.serial, log)
            }
            log += if (log.any { "⚠️" in it }) "⚠️ Device only partly reverted" else "✅ Device reverted to defaults"
            log
        }

    /**
     * Each setting is read in its own captureOrNull, so one failed command leaves only that field
     * null and the other reads still run.
     */
    private fun captureAndroid(serial: String): DeviceSettings {
        val emulator = isEmulator(serial)
        val fontScale = captureOrNull(serial, "font scale") {
            runAdb(serial, "shell", "settings", "get", "system", "font_scale").trim().toFloatOrNull()
        }
        val displayDensity = captureOrNull(serial, "display density") {
            // For output such as "Physical density: 420", the text after the last colon gives 420.
            // If a later line such as an override also has a colon, that later value is the one
            // kept.
            runAdb(serial, "shell", "wm", "density").substringAfterLast(":").trim().toIntOrNull()
        }
        val darkMode = captureOrNull(serial, "dark mode") {
            // True only when the query output contains "yes". Any other output is read as false,
            // not null.
            runAdb(serial, "shell", "cmd", "uimode", "query", "--night").contains("yes")
        }
        val animationScale = captureOrNull(serial, "animation scale") {
            runAdb(serial, "shell", "settings", "get", "global", "window_animation_scale").trim()
                .toFloatOrNull()
        }
        // Battery and emulated network are only read on emulators
        val batteryLevel = if (!emulator) null else captureOrNull(serial, "battery") {
            // Output that does not parse as an integer becomes null, the same as a failed command.
            runAdb(serial, "emu", "power", "capacity").trim().toIntOrNull()
        }
        val networkSpeed = if (!emulator) null else captureOrNull(serial, "network speed") {
            // Stored as true unless the output mentions "slow". restoreConnectivity restores full
            // speed only when this is true.
            !runAdb(serial, "emu", "network", "speed").contains("slow")
        }
        val dontKeepActivities = captureOrNull(serial, "don't keep activities") {
            // Only the exact text "1" counts as on. "0", empty output or "null" all give false.
            runAdb(serial, "shell", "settings", "get", "global", "always_finish_activities").trim() == "1"
        }
        val wifiEnabled = captureOrNull(serial, "Wi-Fi") {
            runAdb(serial, "shell", "settings", "get", "global", "wifi_on").trim() == "1"
        }
        val mobileDataEnabled = captureOrNull(serial, "mobile data") {
            runAdb(serial, "shell", "settings", "get", "global", "mobile_data").trim() == "1"
        }
        val locale = captureOrNull(serial, "locale") {
            // An empty property becomes null, so restoring the locale later logs it as not
            // captured.
            runAdb(serial, "shell", "getprop", "persist.sys.locale").trim().takeIf { it.isNotEmpty() }
        }
        // Arguments are positional and must stay in the order DeviceSettings declares.
        return DeviceSettings(
            DevicePlatform.ANDROID, serial, fontScale, displayDensity, darkMode, animationScale,
            batteryLevel, networkSpeed, dontKeepActivities, wifiEnabled, mobileDataEnabled, locale
        )
    }
    private fun captureIos(serial: String): DeviceSettings {
        val appearance = captureOrNull(serial, "appearance") {
            // Appearance text not found in ThemeNames.getThemes() is dropped to null, so it cannot
            // be passed back as an argument when restoring.
            uiCommandRunner("ui", serial, "appearance").trim().takeIf { it in ThemeNames.getThemes() }
        }
        // Only the appearance is captured on iOS; everything else stays null
        return DeviceSettings(
            DevicePlatform.IOS, serial,
            appearance = appearance
        )
    }
    /**
     * Each setting is restored only if the profile set it and it was captured. Each write is
     * wrapped on its own, so one failure is logged and the remaining settings are still tried.
     */
    private fun restoreAndroid(settings: DeviceSettings, profile: AppItem, log: MutableList<String>) {
        val serial = settings.serial
        val fontScale = settings.fontScale.capturedOrNull(log, "Font scale", profile.fontScale)
        if (fontScale != null) runCatchingLogging(log, "Font scale") {
            runAdb(serial, "shell", "settings", "put", "system", "font_scale", fontScale.toString())
            log += "  Font scale → ${fontScale}x"
        }
        val displayDensity = settings.displayDensity.capturedOrNull(log, "Display density", profile.displayDensity)
        if (displayDensity != null) runCatchingLogging(log, "Display density") {
            runAdb(serial, "shell", "wm", "density", displayDensity.toString())
            log += "  Display density → ${displayDensity}dpi"
        }
        val darkMode = settings.darkMode.capturedOrNull(log, "Dark mode", profile.darkMode)
        if (darkMode != null) runCatchingLogging(log, "Dark mode") {
            val mode = if (darkMode) "yes" else "no"
            runAdb(serial, "shell", "cmd", "uimode", "night", mode)
            log += "  Dark mode → $mode"
        }
        val animationScale = settings.animationScale.capturedOrNull(log, "Animation scale", profile.animationScale)
        if (animationScale != null) runCatchingLogging(log, "Animation scale") {
            val scale = animationScale.toString()
            setAnimationScales(serial, scale)
            log += "  Animation scale → ${scale}x"
        }
        // Mirrors the capture side: battery is read and written only on emulators.
        if (isEmulator(serial)) {
            val battery = settings.batteryLevel.capturedOrNull(log, "Battery", profile.batteryLevel)
            if (battery != null) runCatchingLogging(log, "Battery") {
                runAdb(serial, "emu", "power", "capacity", battery.toString())
                log += "  Battery → $battery%"
            }
        }
        val dontKeep = settings.dontKeepActivities.capturedOrNull(log, "Don't keep activities", profile.dontKeepActivities)
        if (dontKeep != null) runCatchingLogging(log, "Don't keep activities") {
            val value = if (dontKeep) "1" else "0"
            runAdb(serial, "shell", "settings", "put", "global", "always_finish_activities", value)
            log += "  Don't keep activities → $dontKeep"
        }
        // The locale is restored last, so the restart that setLocale triggers comes after every
        // other setting has been written.
        restoreConnectivity(settings, profile.networkCondition, log)
        val locale = settings.locale.capturedOrNull(log, "Locale", profile.locale)
        if (locale != null) runCatchingLogging(log, "Locale") {
            setLocale(serial, locale)
            log += "  Locale → $locale"
        }
    }
    private fun restoreIos(settings: DeviceSettings, profile: AppItem, log: MutableList<String>) {
        val serial = settings.serial
        // Checked against the theme list again before the value is sent back as a command
        // argument.
        val appearance = settings.appearance?.takeIf { it in ThemeNames.getThemes() }
        // profile.darkMode is used only as the "was it changed" marker. If the profile left dark
        // mode null, the appearance is not touched.
        val restoredAppearance = appearance.capturedOrNull(log, "Appearance", profile.darkMode)
        if (restoredAppearance != null) runCatchingLogging(log, "Appearance") {
            uiCommandRunner("ui", serial, "appearance", restoredAppearance)
            log += "  Appearance → $restoredAppearance"
        }
        // The status bar override is not captured. It is simply cleared whenever the profile set a
        // battery level.
        if (profile.batteryLevel != null) runCatchingLogging(log, "Status bar") {
            uiCommandRunner("status_bar", serial, "clear")
            log += "  Status bar → cleared"
        }
    }
    // Undoes the profile's network condition: offline turns the radios back on where they were on,
    // throttling goes back to full speed on emulators that were at full speed
    private fun restoreConnectivity(settings: DeviceSettings, condition: NetworkCondition?, log: MutableList<String>) {
        val serial = settings.serial
        when (condition) {
            // The profile changed no network state, so there is nothing to undo.
            null -> {}
            NetworkCondition.OFFLINE -> {
                // Comparing with true enables a radio only if it was captured as on. A radio that
                // was off, or not captured, stays disabled.
                if (settings.wifiEnabled.capturedOrNull(log, "Wi-Fi", condition) == true) runCatchingLogging(log, "Wi-Fi") {
                    runAdb(serial, "shell", "svc", "wifi", "enable")
                    log += "  Wi-Fi → enabled"
                }
                if (settings.mobileDataEnabled.capturedOrNull(log, "Mobile data", condition) == true) runCatchingLogging(log, "Mobile data") {
                    runAdb(serial, "shell", "svc", "data", "enable")
                    log += "  Mobile data → enabled"
                }
            }
            NetworkCondition.SLOW_3G, NetworkCondition.EDGE_2G ->
                if (isEmulator(serial) && settings.networkSpeed.capturedOrNull(log, "Network", condition) == true) runCatchingLogging(log, "Network") {
                    runAdb(serial, "emu", "network", "speed", "full")
                    runAdb(serial, "emu", "network", "delay", "none")
                    log += "  Network → Full speed"
                }
            // Applying full speed changed nothing worth reverting.
            NetworkCondition.FULL_SPEED -> {}
        }
    }
    /**
     * Null profile fields are skipped. Apart from the network step, commands here are not wrapped,
     * so an exception from runAdb stops the remaining steps and leaves applyProfile through the
     * exception.
     */
    private fun applyAndroidProfile(serial: String, profile: AppItem, log: MutableList<String>) {
        profile.fontScale?.let {
            runAdb(serial, "shell", "settings", "put", "system", "font_scale", it.toString())
            log += "  Font scale → ${it}x"
        }
        profile.displayDensity?.let {
            runAdb(serial, "shell", "wm", "density", it.toString())
            log += "  Display density → ${it}dpi"
        }
        profile.darkMode?.let {
            val mode = if (it) "yes" else "no"
            runAdb(serial, "shell", "cmd", "uimode", "night", mode)
            log += "  Dark mode → $mode"
        }
        profile.animationScale?.let {
            val scale = it.toString()
            setAnimationScales(serial, scale)
            log += "  Animation scale → ${scale}x"
        }
        profile.batteryLevel?.let {
            // On real devices the battery level is not sent. Only a warning line is added.
            if (isEmulator(serial)) {
                runAdb(serial, "emu", "power", "capacity", it.toString())
                log += "  Battery level → $it%"
            } else log += "  ⚠️ Battery simulation only available on emulators"
        }
        profile.networkCondition?.let { applyNetworkCondition(serial, it, log) }
        profile.dontKeepActivities?.let {
            val value = if (it) "1" else "0"
            runAdb(serial, "shell", "settings", "put", "global", "always_finish_activities", value)
            log += "  Don't keep activities → $it"
        }
        profile.locale?.let {
            setLocale(serial, it)
            log += "  Locale → $it"
        }
    }
    /**
     * Only appearance and status bar battery change the simulator. Font scale, locale and network
     * produce warning lines instead.
     */
    private fun applyIosProfile(serial: String, profile: AppItem, log: MutableList<String>) {
        profile.darkMode?.let {
            val mode = if (it) "dark" else "light"
            runCatchingLogging(log, "Appearance") {
                uiCommandRunner("ui", serial, "appearance", mode)
                log += "  Appearance → $mode"
            }
        }
        profile.batteryLevel?.let {
            runCatchingLogging(log, "Status bar battery") {
                uiCommandRunner("status_bar", serial, "override", "--batteryLevel", it.toString())
                log += "  Status bar battery → $it%"
            }
        }
        profile.fontScale?.let { log += "  ⚠️ Font scale not available on iOS simulator (use Settings.app)" }
        profile.locale?.let { log += "  ⚠️ Locale changes on iOS require manual Settings.app configuration" }
        profile.networkCondition?.let {
            // Full speed is the simulator's normal state, so it needs no warning.
            if (it != NetworkCondition.FULL_SPEED) log += "  ⚠️ Network conditioning on iOS requires Network Link Conditioner"
        }
    }
    // Going offline works on any device; speed and delay throttling need an emulator
    private fun applyNetworkCondition(serial: String, condition: NetworkCondition, log: MutableList<String>) {
        // For example, FULL_SPEED on a non-emulator serial also hits this warning and returns
        // before any command runs.
        if (condition != NetworkCondition.OFFLINE && !isEmulator(serial)) {
            log += "  ⚠️ Network throttling only available on emulators"
            return
        }
        // A failure here is written both to AppLogger and to the user log. The rest of the profile
        // then continues.
        try {
            when (condition) {
                NetworkCondition.OFFLINE -> {
                    runAdb(serial, "shell", "svc", "wifi", "disable")
                    runAdb(serial, "shell", "svc", "data", "disable")
                    log += "  Network → Disabled (airplane mode)"
                }
                NetworkCondition.SLOW_3G -> {
                    runAdb(serial, "emu", "network", "speed", "umts")
                    runAdb(serial, "emu", "network", "delay", "umts")
                    log += "  Network → Slow 3G"
                }
                NetworkCondition.EDGE_2G -> {
                    runAdb(serial, "emu", "network", "speed", "edge")
                    runAdb(serial, "emu", "network", "delay", "edge")
                    log += "  Network → Edge / 2G"
                }
                NetworkCondition.FULL_SPEED -> {
                    runAdb(serial, "emu", "network", "speed", "full")
                    runAdb(serial, "emu", "network", "delay", "none")
                    log += "  Network → Full speed"
                }
            }
        } catch (e: Exception) {
            AppLogger.w("DeviceConfigurator", "network condition $condition on $serial failed: ${e.message}")
            log += "  ⚠️ Network condition couldn't be applied: ${e.message}"
        }
    }
    /**
     * Applies fixed values: font 1.0, density reset, night mode auto, animations 1.0, activities
     * kept. The locale is not part of the reset.
     */
    private fun resetAndroid(serial: String, log: MutableList<String>) {
        runCatchingLogging(log, "Font scale") {
            runAdb(serial, "shell", "settings", "put", "system", "font_scale", "1.0")
            log += "  Font scale → 1.0x"
        }
        runCatchingLogging(log, "Display density") {
            runAdb(serial, "shell", "wm", "density", "reset")
            log += "  Display density → reset"
        }
        runCatchingLogging(log, "Dark mode") {
            runAdb(serial, "shell", "cmd", "uimode", "night", "auto")
            log += "  Dark mode → auto"
        }
        runCatchingLogging(log, "Animation scale") {
            setAnimationScales(serial, "1.0")
            log += "  Animation scale → 1.0x"
        }
        // Battery is set to a full 100% on emulators only.
        if (isEmulator(serial)) runCatchingLogging(log, "Battery") {
            runAdb(serial, "emu", "power", "capacity", "100")
            log += "  Battery → 100%"
        }
        // Wi-Fi and data are enabled on any device, and emulator speed and delay only on
        // emulators. These commands share one wrapper, so the first failure skips the rest and
        // adds one Network warning.
        runCatchingLogging(log, "Network") {
            if (isEmulator(serial)) {
                runAdb(serial, "emu", "network", "speed", "full")
                runAdb(serial, "emu", "network", "delay", "none")
            }
            runAdb(serial, "shell", "svc", "wifi", "enable")
            runAdb(serial, "shell", "svc", "data", "enable")
            log += "  Network → Full speed"
        }
        runCatchingLogging(log, "Don't keep activities") {
            runAdb(serial, "shell", "settings", "put", "global", "always_finish_activities", "0")
            log += "  Don't keep activities → off"
        }
    }
    /**
     * Light is used as the iOS default, whatever appearance the simulator had before.
     */
    private fun resetIos(serial: String, log: MutableList<String>) {
        runCatchingLogging(log, "Appearance") {
            uiCommandRunner("ui", serial, "appearance", "light")
            log += "  Appearance → light"
        }
        runCatchingLogging(log, "Status bar") {
            uiCommandRunner("status_bar", serial, "clear")
            log += "  Status bar → cleared"
        }
    }
    /**
     * Writes the same value to all three animation scale settings, one command each.
     */
    private fun setAnimationScales(serial: String, scale: String) {
        runAdb(serial, "shell", "settings", "put", "global", "window_animation_scale", scale)
        runAdb(serial, "shell", "settings", "put", "global", "transition_animation_scale", scale)
        runAdb(serial, "shell", "settings", "put", "global", "animator_duration_scale", scale)
    }
    /**
     * The property write is not caught, so its failure reaches the caller's wrapper. Only the
     * restart that follows is allowed to fail silently.
     */
    private fun setLocale(serial: String, locale: String) {
        runAdb(serial, "shell", "setprop", "persist.sys.locale", locale)
        try {
            runAdb(serial, "shell", "am", "restart")
        } catch (e: Exception) {
            // The restart is best effort; the property is already set
        }
    }
    /**
     * Goes through the invoke extension below, so every Android command ends up as
     * shellExecutor.format(serial, args…).
     */
    private fun runAdb(serial: String, vararg args: String): String = shellExecutor(serial, *args)
    /**
     * Decided from the serial alone: "emulator-5554" counts as an emulator, and any serial without
     * that prefix does not.
     */
    private fun isEmulator(serial: String): Boolean = serial.startsWith("emulator-")
    // Reads one setting; a failed command is logged and yields null
    private inline fun <T> captureOrNull(serial: String, label: String, block: () -> T?): T? =
        try {
            block()
        } catch (e: Exception) {
            // The failure goes only to AppLogger, not to the user log. It shows up to the user
            // later, as a "not captured" warning during restore.
            AppLogger.w("DeviceConfigurator", "Couldn't capture $label on $serial", e)
            null
        }
    // Yields the captured value only for settings the profile changed, warning when it wasn't captured
    private fun <T> T?.capturedOrNull(log: MutableList<String>, name: String, requested: Any?): T? {
        // For example, requested = 1.3f with nothing captured logs a warning and returns null. If
        // requested is null, null is returned silently even when a value was captured.
        if (requested != null && this == null) log += "  ⚠️ $name not captured, left as it is"
        return this.takeIf { requested != null }
    }
    private fun runCatchingLogging(log: MutableList<String>, name: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            // Falls back to the exception class name when the exception carries no message.
            log += "  ⚠️ $name failed: ${e.message ?: e::class.simpleName}"
        }
    }
}

/**
 * Lets a StringFormatter be called like a function, forwarding the serial and arguments to format.
 */
private operator fun StringFormatter.invoke(serial: String, vararg args: String): String = format(serial, *args)

/**
 * Lets a Joiner be called like a function, forwarding every argument to join, so simulator
 * commands read as uiCommandRunner("ui", serial, …).
 */
private operator fun Joiner.invoke(vararg args: String): String = join(*args)
