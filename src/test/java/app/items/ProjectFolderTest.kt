/*
 * Checks how a session's project is kept on disk under apps/<app>/flows: a top flows.json, plus
 * one folder per project named from its lowercased text with spaces as underscores, plus an id
 * registry that maps project ids to those files. The tests cover loading in a second session,
 * adopting unlisted folders, the local preset file, legacy conversion, moving assets on rename and
 * removal, reporting unreadable files, and BackgroundFlowStorage ordering and its write at exit.
 */
package app.items

import ge.devtool.app.model.wireJson
import ge.devtool.app.storage.AppPaths
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ProjectFolderTest : HomeTest() {
    /**
     * Lists file paths relative to dir with forward slashes, sorted, so the checks depend neither
     * on platform nor on walk order.
     */
    private fun files(dir: File) = dir.walkTopDown().filter(File::isFile).map { it.relativeTo(dir).invariantSeparatorsPath }.sorted().toList()
    private fun flows(app: String) = File(AppPaths.appDir(app), "flows")
    private fun put(f: File, text: String = "x") = f.apply { parentFile.mkdirs(); writeText(text) }
    /**
     * Builds a project whose apps have ids equal to their lowercased names, so "A" gets the id
     * "a".
     */
    private fun names(vararg n: String) = FlowProject(projects = n.map { AppRef(it.lowercase(), it) })

    /** What [block] reports (on System.err). */
    private fun errOf(block: () -> Unit): String {
        val (old, out) = System.err to ByteArrayOutputStream()
        System.setErr(PrintStream(out, true))
        // The finally restores System.err even if block throws, so later output is not lost.
        try { block() } finally { System.setErr(old) }
        return out.toString()
    }

    @Test
    fun `a session's changes reach the folder and load in the next session`() {
        // An app with no stored files reports that it is not available.
        assertFalse(SessionFactory.createSession("none").control.isAvailable())
        val s = SessionFactory.createSession("shop")
        listOf("Shop A", "Shop B").forEach(s.history::addEntry)
        val (a, b) = s.state.apps.value
        s.catalog.addEntry(a.id, "e1", "", null)
        s.items.addItem("i1", b.id, null)
        s.flows.addItem("al", a.id)

        val n = reopen("shop")
        // "Shop A" and "Shop B" become the folders shop_a and shop_b, and the registry maps each
        // id to its file.
        assertEquals(listOf("flows.json", "shop_a/flows.json", "shop_b/flows.json"), files(flows("shop")))
        assertEquals(mapOf(a.id to "shop_a/flows.json", b.id to "shop_b/flows.json"),
            FolderFlowStorage.readNames(AppPaths.userPipelinesDir("shop")))
        fun lists(x: AppSession) = with(x.state) { listOf(apps.value, devices.value, pipelines.value, chains.value) }
        assertEquals(lists(s), lists(n))
        s.history.addEntry("Shop C")
        // refresh lets the second session see an app that the first session added afterwards.
        n.control.refresh()
        assertEquals(listOf("Shop A", "Shop B", "Shop C"), n.state.apps.value.map { it.text })
    }

    @Test
    fun `a module folder the project file does not list is saved once, under its project's folder`() {
        val dir = flows("shop")
        put(File(dir, "Extra/flows.json"), "{}")
        put(File(dir, "Extra/assets/a.png"))
        // Extra is not listed in the top file, yet it loads as an app; after a change it is saved
        // under the lowercased name extra, its asset moves with it, and no second copy is left.
        val s = reopen("shop")
        s.catalog.addEntry(s.state.apps.value.single().id, "e1", "", null)
        val n = reopen("shop")
        assertEquals(listOf("Extra"), n.state.apps.value.map { it.text })
        assertEquals(listOf("e1"), n.state.devices.value.map { it.name })
        assertEquals(listOf("extra/assets/a.png", "extra/flows.json", "flows.json"), files(dir))
    }

    @Test
    fun `a local step preset goes to the preset file and loads once`() {
        val s = SessionFactory.createSession("shop")
        s.folderLogs.upsertStep(Preset("built", isBuiltIn = true))
        s.folderLogs.upsertStep(Preset("mine"))
        val n = reopen("shop")
        val local = AppPaths.presetsFile("shop").readText()
        // Only the non-built-in preset is written to the preset file, and after refresh each
        // preset appears once, the built-in first.
        assertTrue("mine" in local && "built" !in local, local)
        n.control.refresh()
        assertEquals(listOf(Preset("built", true), Preset("mine")), n.folderLogs.steps.value)
    }

    @Test
    fun `a legacy one-file project is converted, an undecodable one loads empty`() {
        val old = names("Legacy").copy(tabs = listOf(Chapter("c", "legacy")), tags = listOf(Tag("t")))
        put(AppPaths.defaultsFile("old"), wireJson.encodeToString(FlowProject.serializer(), old))
        val s = reopen("old")
        // The old projects, tabs and tags come back as apps, bundles and logs, and the single
        // legacy file is split into the folder layout.
        assertEquals(listOf(old.projects, old.tabs, old.tags), s.state.run { listOf(apps.value, bundles.value, logs.value) })
        assertEquals(listOf("flows.json", "legacy/flows.json"), files(flows("old")))

        put(AppPaths.defaultsFile("bad"), "{not json")
        val bad = SessionFactory.createSession("bad").apply { control.refresh() }
        assertEquals(emptyList(), bad.state.apps.value)
        // An undecodable legacy file gives an empty project and creates no flows folder; list
        // returns null when that folder does not exist.
        assertTrue(flows("bad").list().isNullOrEmpty())
    }

    @Test
    fun `renaming and removing a project moves its assets and pictures`() {
        val s = SessionFactory.createSession("shop")
        listOf("A", "B").forEach(s.history::addEntry)
        s.control.refresh()
        val (a, b) = s.state.apps.value
        s.catalog.addEntry(a.id, "e1", "", null)
        val dir = flows("shop")
        listOf("a/assets/x.png", "a/screenshots/s.png", "b/assets/y.png", "c/assets/y.png").forEach { put(File(dir, it)) }
        // Renaming A moves a/ with its assets and screenshots to new_a/. B becomes "C", but
        // c/assets/y.png already exists, so b's copy stays where it is and a notification naming
        // it goes to System.err.
        val report = errOf {
            s.history.editEntry(a.id, "New A")
            s.history.editEntry(b.id, "C")
            s.control.refresh()
        }
        assertEquals(listOf("b/assets/y.png", "c/assets/y.png", "c/flows.json", "flows.json",
            "new_a/assets/x.png", "new_a/flows.json", "new_a/screenshots/s.png"), files(dir))
        assertFalse(File(dir, "a").exists())
        assertTrue(Regex("Notification.*b/assets/y.png stays") in report, report)

        // applyChange returns the change as a diff. Removing the app moves its screenshots to
        // removed-screenshots/<id>, and applying the diff back, which returns 0 here, restores the
        // app, its entry and its screenshot.
        val diff = s.presets.applyChange { s.history.removeEntry(a.id) }
        s.control.refresh()
        assertEquals(listOf("s.png"), files(File(AppPaths.appDir("shop"), "removed-screenshots/${a.id}")))
        assertEquals(0, s.presets.applyDiff(diff))
        s.control.refresh()
        assertTrue(File(dir, "new_a/screenshots/s.png").isFile)
        assertEquals(listOf("New A", "C"), s.state.apps.value.map { it.text })
        assertEquals(listOf("e1"), s.state.devices.value.map { it.name })
    }

    @Test
    fun `unreadable files are reported and left out, the rest loads`() {
        val dir = flows("x")
        val reg = File(dir.parentFile, "ids.json")
        val tab = listOf(Chapter("c", "b"))
        // Writes projects a and b with a tab in b, so both folders and the registry exist before
        // the first load.
        FolderFlowStorage(dir, reg, null, false).save(names("A", "B").copy(tabs = tab))
        val f = FolderFlowStorage(dir, reg, null, false)
        f.load()
        // Right after load nothing differs, and overwriting a file on disk makes hasChanges report
        // the change.
        assertFalse(f.hasChanges())
        put(File(dir, "a/flows.json"), "{broken")
        assertTrue(f.hasChanges())
        // The broken file is reported and skipped, the rest loads, and the registry keeps its
        // entry for "a".
        val report = errOf { assertEquals(names("B").copy(tabs = tab), f.load()) }
        assertTrue(Regex("Notification.*a/flows.json") in report, report)
        assertEquals("a/flows.json", FolderFlowStorage.readNames(reg)["a"])

        put(reg, "not a registry")
        // With an unreadable registry, load gives B a fresh id other than "b", points the tab at
        // that id and writes the new mapping.
        val fresh = f.load()
        val id = fresh.tabs.single().projectId
        assertEquals(listOf(AppRef(id, "B")), fresh.projects)
        assertTrue(id != "b")
        assertEquals("b/flows.json", FolderFlowStorage.readNames(reg)[id])
        // A missing registry file reads as an empty map.
        assertEquals(emptyMap(), FolderFlowStorage.readNames(File(dir, "missing.json")))
    }

    @Test
    fun `background saving flushes before reads and keeps a save made while writing`() {
        val bg = BackgroundFlowStorage(FolderFlowStorage(flows("x"), File(flows("x"), "../ids.json"), null, false))
        bg.save(names("A"))
        // load returns what was just saved, so it must wait for the pending write.
        assertEquals(names("A"), bg.load())

        val (started, gate) = CountDownLatch(1) to CountDownLatch(1)
        val saved = mutableListOf<FlowProject>()
        // SlowStore holds its writer at the gate, so the second save arrives while the first is
        // still being written.
        val slow = BackgroundFlowStorage(SlowStore(started, gate, saved))
        slow.save(names("1"))
        started.await()
        slow.save(names("2"))
        gate.countDown()
        slow.flush()
        // Both saves land, in order: a save made during a write is queued, not dropped.
        assertEquals(listOf(names("1"), names("2")), saved)
    }

    @Test
    fun `an app exit writes a pending save`() {
        val java = ProcessHandle.current().info().command().get()
        val cp = System.getProperty("java.class.path")
        // Starts a second JVM on the same class path running ExitApp with this test's home, and
        // expects exit code 0.
        assertEquals(0, ProcessBuilder(java, "-cp", cp, ExitApp::class.java.name, "$home").inheritIO().start().waitFor())
        val s = reopen("shop")
        // The app added just before main returned was stored, so a save still pending at exit gets
        // written.
        assertEquals(listOf("Late"), s.state.apps.value.map { it.text })
    }
}

/** Its save waits up to 1 s at [gate], keeping the shared writer busy. */
private class SlowStore(val started: CountDownLatch, val gate: CountDownLatch, val saved: MutableList<FlowProject>) : FlowStore {
    override fun save(project: FlowProject) {
        // Counting down first tells the test that writing has begun before the save blocks, so the
        // test can add a save in the middle of a write.
        started.countDown()
        gate.await(1, TimeUnit.SECONDS)
        saved += project
    }
    override fun load() = FlowProject()
    override fun exists() = false
    override fun hasChanges() = false
}

/** Run in its own JVM: a save still pending when main returns. */
object ExitApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // Set first, since AppPaths reads the home property at each call and the session must
        // store under the test's folder.
        System.setProperty("app.items.home", args[0])
        // The gate is never released, so this save holds the writer for the full second and the
        // session's save is still pending when main returns.
        BackgroundFlowStorage(SlowStore(CountDownLatch(1), CountDownLatch(1), mutableListOf())).save(FlowProject())
        SessionFactory.createSession("shop").history.addEntry("Late")
    }
}
