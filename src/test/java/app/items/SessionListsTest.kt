/*
 * Tests the session's list services one at a time: tags, saved searches, step presets, watchers,
 * the shared unit list, look-up, the watchlist file, and the unit-check and step-remapping
 * helpers. Most tests act on a session opened for shop and read the result back, often from a
 * reopened session to show it was saved. Saved searches, item links and flow links all name units
 * in s.operations, and a unit dropped from a search stays while an item still links it.
 */
package app.items

import app.items.WatchTarget.TargetKind.ALBUM
import app.items.WatchTarget.TargetKind.FLOW
import ge.devtool.app.model.wireJson
import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.builtins.ListSerializer
import org.junit.jupiter.api.Test

class SessionListsTest : HomeTest() {
    private fun open() = SessionFactory.createSession("shop")
    private fun units(s: AppSession) = s.operations.units.value.map { it.name }

    @Test
    fun `log entries are added once, cleared and saved`() {
        val s = open()
        listOf("a", "a", "b").forEach { s.tags.addEntry(Tag(it)) }
        val next = reopen("shop")
        assertEquals(listOf(Tag("a"), Tag("b")), next.state.logs.value)
        next.tags.clearEntries()
        assertEquals(emptyList(), reopen("shop").state.logs.value)
    }

    @Test
    fun `a duplicate entry and an unchanged unit list save nothing`() {
        val saved = mutableListOf<List<Tag>>()
        // The store only records the tags of each saved project, so the test counts saves without
        // any project file.
        val store = object : FlowStore {
            override fun load() = FlowProject()
            override fun save(project: FlowProject) { saved += project.tags }
            override fun exists() = false
            override fun hasChanges() = false
        }
        val s = SessionFactory.assembleSession(store, PresetStore.FilePresetStore(File("$home/presets.json")))
        // Only the first a and the b cause a save. The repeated a and replacing an empty unit list
        // with an empty one leave the store untouched, so there are two snapshots.
        listOf("a", "a", "b").forEach { s.tags.addEntry(Tag(it)) }
        s.operations.replaceUnits(emptyList(), emptySet())
        assertEquals(listOf(listOf(Tag("a")), listOf(Tag("a"), Tag("b"))), saved)
    }

    @Test
    fun `saved searches refuse clashes, rename in place, prune units`() {
        val s = open()
        s.operations.replaceUnits(listOf("a", "b", "c", "d").map(::Link), emptySet())
        s.items.setLinks(s.items.addItem("I", null, null).id, listOf("c"))
        // S is accepted after trimming, a blank name is refused, and s clashes with S ignoring
        // case.
        assertTrue(s.links.saveSearch(SavedSearch(" S ", listOf("a", "b", "c")), null))
        assertFalse(s.links.saveSearch(SavedSearch("  ", emptyList()), null))
        assertFalse(s.links.saveSearch(SavedSearch("s", emptyList()), null))
        assertTrue(s.links.saveSearch(SavedSearch("T", listOf("d")), null))
        // a is dropped and unused; c is dropped but an item still links it.
        assertTrue(s.links.saveSearch(SavedSearch("s", listOf("b")), "S"))
        assertEquals(listOf(SavedSearch("s", listOf("b")), SavedSearch("T", listOf("d"))), s.links.searches.value)
        assertEquals(listOf("b", "c", "d"), units(s))
        s.links.removeSearch("T")
        assertEquals(listOf("s"), s.links.searches.value.map { it.name })
        assertEquals(listOf("b", "c"), units(s))
    }

    @Test
    fun `step presets are replaced in place and renamed only to a free name`() {
        val st = open().folderLogs
        listOf("a", "b").forEach { st.upsertStep(Preset(it)) }
        // An upsert with an existing name replaces that preset where it stands instead of
        // appending it.
        st.upsertStep(Preset("a", isBuiltIn = true))
        assertEquals(listOf(Preset("a", true), Preset("b")), st.steps.value)
        // These are refused: a blank new name, an old name B that does not match b, and a new name
        // a that is already taken; c is accepted once trimmed.
        assertFalse(st.renameStep("b", " "))
        assertFalse(st.renameStep("B", "c"))
        assertFalse(st.renameStep("b", "a"))
        assertTrue(st.renameStep("b", " c "))
        st.removeStep("a")
        assertEquals(listOf(Preset("c")), reopen("shop").folderLogs.steps.value)
    }

    @Test
    fun `watchers are checked against the entries`() {
        val s = open()
        val flow = WatchTarget(FLOW, s.items.addItem("I", null, null).id)
        val album = WatchTarget(ALBUM, s.flows.addItem("A", null).id)
        s.catalog.addEntry(null, "ok", "", null)
        s.catalog.addEntry(null, "bad name", "", null)
        val w = s.variables
        // addWatcher returns null on success and an error message otherwise: an unknown album, a
        // repeat, an unknown unit and a unit name holding a space each give their own message.
        assertNull(w.addWatcher(flow, "ok"))
        assertNull(w.addWatcher(album, "ok"))
        assertEquals("no album zz", w.addWatcher(WatchTarget(ALBUM, "zz"), "ok"))
        assertEquals("already a watcher", w.addWatcher(flow, "ok"))
        assertEquals("no unit nope", w.addWatcher(flow, "nope"))
        assertTrue(w.addWatcher(flow, "bad name")!!.endsWith("may hold only letters, digits, _, - and ."))
        // A level of 4 is not kept and the watcher reads level 1, while a level of 3 is kept and
        // saved.
        w.setWatcherLevel(flow, "ok", 4)
        assertEquals(listOf(Watcher("ok", 1)), w.getWatchers(flow))
        w.setWatcherLevel(flow, "ok", 3)
        assertEquals(listOf(Watcher("ok", 3)), reopen("shop").variables.getWatchers(flow))
        w.removeWatcher(flow, "ok")
        assertEquals(emptyList(), w.getWatchers(flow))
        assertEquals(listOf(Watcher("ok")), w.getWatchers(album))
    }

    @Test
    fun `replaceUnits drops removed names everywhere, used or not`() {
        val s = open()
        val item = s.items.addItem("I", null, null)
        s.items.setLinks(item.id, listOf("a", "b"))
        s.flows.replaceLinks(s.flows.addItem("A", null).id, listOf("B"))
        s.links.saveSearch(SavedSearch("S", listOf("b", "c")), null)
        // The uses go first, so nothing still holds "b" when the unit list is merged.
        s.operations.replaceUnits(listOf("a", "B", "c").map(::Link), setOf(" b "))
        // The removal name b is trimmed and matched ignoring case, so b and B vanish from the unit
        // list, the item's links, the flow's links and the search.
        assertEquals(listOf("a", "c"), units(s))
        assertEquals(listOf("a"), s.state.pipelines.value.single().links)
        assertEquals(emptyList(), s.state.chains.value.single().links)
        assertEquals(listOf("c"), s.links.searches.value.single().tags)
        assertEquals(listOf("a", "c"), units(reopen("shop")))
    }

    @Test
    fun `look-up goes projects, chapters, entries, items, then albums`() {
        val s = open()
        s.history.addEntry("Shop")
        val p = s.state.apps.value.single().id
        // Shop is both a project and a chapter, and Main is both a chapter and an entry, so each
        // query shows which kind wins.
        s.catalog.addFolder(p, "Shop", null)
        s.catalog.addFolder(p, "Main", null)
        s.catalog.addEntry(p, "Main", "", null)
        s.catalog.addEntry(p, "Login", "", null)
        s.items.addItem("Login", p, null)
        val pay = s.items.addItem("Pay", p, null)
        s.flows.addItem("Cart", null)
        val q = s.query
        // lookupOne trims, ignores case and also accepts an id, searching projects, chapters,
        // entries and then items. Albums are reached only through lookupAll, and a blank query
        // gives null.
        assertIs<AppRef>(q.lookupOne("shop"))
        assertIs<Chapter>(q.lookupOne(" MAIN "))
        assertIs<FieldDecl>(q.lookupOne("login"))
        assertEquals(pay, q.lookupOne(pay.id))
        assertNull(q.lookupOne("cart"))
        assertIs<Album>(q.lookupAll("Cart"))
        assertNull(q.lookupAll("  "))
    }

    @Test
    fun `the watchlist loads once and saves each change`() {
        val file = AppPaths.watchlistFile()
        val ser = ListSerializer(WatchEntry.serializer())
        file.parentFile.mkdirs()
        // The file is written before the store is used, so WatchlistStore loads it and sees pre.
        file.writeText(wireJson.encodeToString(ser, listOf(WatchEntry(FLOW, "s", "pre"))))
        val w = WatchlistStore
        assertTrue(w.containsWatch("pre", FLOW, "s"))
        w.addWatch("u", ALBUM, "s")
        w.addWatch("u", ALBUM, "s")
        assertEquals(2, w.watchlist.value.size)
        assertFalse(w.containsWatch("u", FLOW, "s"))
        // Toggling removes a present watch and adds a missing one. The file finally holds only the
        // u album watch, which shows every change was written.
        w.toggleWatch("u", ALBUM, "s")
        assertFalse(w.containsWatch("u", ALBUM, "s"))
        w.toggleWatch("u", ALBUM, "s")
        w.removeWatch("pre", FLOW, "s")
        assertEquals(listOf(WatchEntry(ALBUM, "s", "u")), wireJson.decodeFromString(ser, file.readText()))
    }

    @Test
    fun `validateUnits and remapSteps`() {
        val units = listOf(FieldDecl("1", name = "ok"), FieldDecl("2", name = "bad name", label = "Bad"))
        // Here the duplicate message is returned, and a bad name is reported by its label Bad
        // rather than by the name itself.
        assertEquals("ok is listed twice", UnitValidator.validateUnits(units, listOf("ok", "x", "ok")))
        val bad = "Bad may hold only letters, digits, _, - and ."
        assertEquals(bad, UnitValidator.validateUnits(units, listOf("ok", "bad name", "x")))
        assertNull(UnitValidator.validateUnits(units, listOf("ok")))
        // Keys are index_name, and each occurrence of a name maps to the same occurrence in the
        // new list: the first a goes from 0 to 1 and the second stays at 2. b is missing from the
        // new list, so it is dropped together with y.
        val old = listOf("a", "b", "a")
        val new = listOf("c", "a", "a")
        val x = Option("x")
        val z = Option("z")
        val plain = mapOf("0_a" to x, "1_b" to Option("y"), "2_a" to z)
        assertEquals(mapOf("1_a" to x, "2_a" to z), remapSteps(old, plain, new))
        val prefixed = plain.mapKeys { "step_" + it.key }
        assertEquals(mapOf("step_1_a" to x, "step_2_a" to z), remapStepsWithPrefix(old, prefixed, new))
    }
}
