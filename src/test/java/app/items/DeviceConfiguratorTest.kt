/*
 * Drives DeviceConfigurator against devices whose state is read back from per-serial files in one
 * folder, each holding key=value lines: .adb files for Android and .simctl files for iOS. Each
 * test clears that state, sends setup commands through AdbCommandRunner, runs the configurator and
 * compares only the keys it cares about. The tests cover capture, apply, the emulator-only limits
 * on a physical phone, restore and reset, and also the profile catalog, which merges built-ins
 * with a JSON file.
 */
package app.items

import app.items.NetworkCondition.OFFLINE
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform.ANDROID
import ge.devtool.app.model.DevicePlatform.IOS
import ge.devtool.app.model.wireJson
import ge.devtool.app.util.AdbCommandRunner
import java.io.File
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DeviceConfiguratorTest {
    private val dir = File(System.getenv("STUB_DEVICE_DIR") ?: "/tmp/stub-devices")
    private val dc = DeviceConfigurator()
    /**
     * emu and phone differ only in serial, yet the tests expect emulator-only settings to work on
     * emu and only warn on phone.
     */
    private val emu = ConnectedDevice("emulator-5554", ANDROID)
    private val phone = ConnectedDevice("R58M123", ANDROID)
    private val sim = ConnectedDevice("SIM-1", IOS)
    /**
     * A profile that sets everything; the applyProfile test shows what each positional value
     * drives, for example 1.3 to font_scale, 480 to density_override and SLOW_3G to a speed and
     * delay of umts.
     */
    private val all = AppItem("all", "All", "🧪", 1.3f, 480, true, 0.5f, 5, NetworkCondition.SLOW_3G, true, "fr-FR")

    /** Resets a stand-in device, then sends it these adb commands. */
    private fun fresh(d: ConnectedDevice, vararg cmds: String) {
        File(dir, "${d.serial}.adb").delete()
        File(dir, "${d.serial}.simctl").delete()
        // Each command is split on single spaces, so no argument can contain a space, and a
        // failing command throws and ends the test.
        cmds.forEach { AdbCommandRunner.execute(d.serial, *it.split(' ').toTypedArray()) }
    }
    private fun state(d: ConnectedDevice) = File(dir, d.serial + if (d.platform == IOS) ".simctl" else ".adb")
        .readLines().associate { it.substringBefore('=') to it.substringAfter('=') }
    private fun assertState(d: ConnectedDevice, vararg kv: String) {
        val want = kv.associate { it.substringBefore('=') to it.substringAfter('=') }
        // Only the named keys are compared, and "key=" with nothing after it expects an empty
        // value, as with density_override=.
        assertEquals(want, state(d).filterKeys(want::containsKey))
    }
    private fun run(block: suspend DeviceConfigurator.() -> List<String>) = runBlocking { dc.block() }
    private fun capture(d: ConnectedDevice) = runBlocking { dc.captureSettings(d) }
    private fun iosDark(battery: String) = fresh(sim).also {
        // Overwrites the iOS state after the reset, so capture and reset then see a dark
        // appearance and the given battery value.
        File(dir, "SIM-1.simctl").writeText("appearance=dark\nstatus_bar_battery=$battery\n")
    }

    @Test
    fun `captureSettings reads what each kind of device has`() {
        fresh(emu, "shell wm density 320", "shell cmd uimode night yes", "emu power capacity 42",
            "shell settings put global always_finish_activities 1", "shell svc data disable")
        // The emulator capture reflects the setup commands, density 320 and battery 42 among them,
        // while the untouched phone reports density 420 and a null battery.
        assertEquals(DeviceSettings(ANDROID, emu.serial, 1.0f, 320, true, 1.0f, 42, true, true, true, false, "en-US"),
            capture(emu))
        fresh(phone)
        assertEquals(DeviceSettings(ANDROID, phone.serial, 1.0f, 420, false, 1.0f, null, null, false, true, true, "en-US"),
            capture(phone))
        iosDark("")
        // With an empty battery value, only appearance differs from the defaults.
        assertEquals(DeviceSettings(IOS, sim.serial, appearance = "dark"), capture(sim))
    }

    @Test
    fun `applyProfile writes every setting to the device`() {
        fresh(emu)
        // The 8 settings are font scale, density, dark mode, animation, battery, network,
        // always-finish and locale; the three animation scales count as one, and network sets
        // speed and delay together.
        assertEquals("✅ Profile applied (8 settings)", run { applyProfile(emu, all) }.last())
        assertState(emu, "system.font_scale=1.3", "density_override=480", "night=yes", "global.window_animation_scale=0.5",
            "global.transition_animation_scale=0.5", "global.animator_duration_scale=0.5", "battery=5",
            "speed=umts", "delay=umts", "global.always_finish_activities=1", "locale=fr-FR")
        fresh(sim)
        run { applyProfile(sim, all) }
        // The same profile on iOS is checked only for appearance and status-bar battery.
        assertState(sim, "appearance=dark", "status_bar_battery=5")
    }

    @Test
    fun `on a physical device battery and throttling only warn, offline still works`() {
        fresh(phone, "shell am restart")
        val before = state(phone)
        for (p in listOf(AppItem("b", "B", batteryLevel = 5), AppItem("n", "N", networkCondition = NetworkCondition.SLOW_3G)))
            // Battery and SLOW_3G each return a warning line instead of making a change, and the
            // state file stays identical.
            assertTrue(run { applyProfile(phone, p) }.any { "⚠️" in it && "only available on emulators" in it })
        assertEquals(before, state(phone))
        run { applyProfile(phone, AppItem("o", "O", networkCondition = OFFLINE)) }
        // OFFLINE turns off wifi and mobile data through global settings, so it works on the
        // physical phone too.
        assertState(phone, "global.wifi_on=0", "global.mobile_data=0")
    }

    @Test
    fun `restoreOriginal puts back only what the profile changed, partly when not captured`() {
        fresh(emu, "shell setprop persist.sys.locale de-DE")
        val captured = capture(emu)
        val p = AppItem("p", "P", fontScale = 1.3f, darkMode = true, batteryLevel = 5, networkCondition = OFFLINE, locale = "fr-FR")
        run { applyProfile(emu, p) }
        // Density is changed outside the profile, and restore must leave it at 300 because the
        // profile never set density.
        AdbCommandRunner.execute(emu.serial, "shell", "wm", "density", "300")

        // A null fontScale means the font scale was not captured, so it stays at 1.3 with a
        // warning while the locale still goes back to de-DE.
        val partial = run { restoreOriginal(captured.copy(fontScale = null), p) }
        assertTrue("  ⚠️ Font scale not captured, left as it is" in partial)
        assertEquals("⚠️ Device only partly restored", partial.last())
        assertState(emu, "system.font_scale=1.3", "locale=de-DE")

        // With everything captured, only what the profile touched goes back, and the locale line
        // comes last before the success line.
        val log = run { restoreOriginal(captured, p) }
        assertEquals(listOf("  Locale → de-DE", "✅ Device restored to original state"), log.takeLast(2))
        assertState(emu, "system.font_scale=1.0", "night=no", "battery=100", "global.wifi_on=1", "global.mobile_data=1",
            "locale=de-DE", "density_override=300")
    }

    @Test
    fun `resetToDefaults brings each kind of device back`() {
        fresh(emu)
        run { applyProfile(emu, all) }
        run { applyProfile(emu, AppItem("o", "O", networkCondition = OFFLINE)) }
        // Reset clears the density override to an empty value and sets night mode to auto rather
        // than no.
        run { resetToDefaults(emu) }
        assertState(emu, "system.font_scale=1.0", "density_override=", "night=auto", "global.window_animation_scale=1.0",
            "global.transition_animation_scale=1.0", "global.animator_duration_scale=1.0", "global.wifi_on=1",
            "global.mobile_data=1", "battery=100", "speed=full", "delay=none")
        fresh(phone, "shell svc wifi disable")
        // The phone reset produces no warning lines and turns wifi back on.
        assertTrue(run { resetToDefaults(phone) }.none { "⚠️" in it })
        assertState(phone, "global.wifi_on=1")
        iosDark("5")
        run { resetToDefaults(sim) }
        // The iOS reset sets a light appearance and clears the battery override.
        assertState(sim, "appearance=light", "status_bar_battery=")
    }

    @Test
    fun `catalog lists built-ins first, finds by id and refreshes from its file`(@TempDir tmp: Path) {
        val file = tmp.resolve("profiles.json").toFile()
        fun write(vararg items: AppItem) = file.writeText(wireJson.encodeToString(ListSerializer(AppItem.serializer()), items.toList()))
        val builtIns = AppItem.builtIns()
        val mine = AppItem("mine", "Mine", fontScale = 2f)
        write(AppItem("dark-mode", "Mine too"), mine)
        val catalog = AppCatalog(SerializedListSource(file.path))
        // Built-ins come first and the file's items follow in file order, including one that
        // reuses a built-in's id.
        assertEquals(builtIns.map { it.id } + listOf("dark-mode", "mine"), catalog.itemsFlow.value.map { it.id })
        // With two "dark-mode" entries, findItem returns the built-in, which is the first in the
        // list.
        assertEquals(builtIns[1], catalog.findItem("dark-mode"))
        assertEquals(mine, catalog.findItem("mine"))
        assertNull(catalog.findItem(null))
        assertNull(catalog.findItem("nope"))

        val other = AppItem("other", "Other")
        write(other)
        // After the file is rewritten, refresh returns true and the items from the old content are
        // gone.
        assertTrue(catalog.refresh())
        assertEquals(builtIns + other, catalog.itemsFlow.value)
        assertNull(catalog.findItem("mine"))
        file.delete()
        // With the file deleted, refresh returns false and the last loaded list stays as it was.
        assertFalse(catalog.refresh())
        assertEquals(builtIns + other, catalog.itemsFlow.value)
        assertEquals(other, catalog.findItem("other"))
    }
}
