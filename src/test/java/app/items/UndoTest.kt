/*
 * Tests undo: applyChange runs a block of edits and returns a diff of the rows it touched, and
 * applyDiff reverts that diff and returns how many rows it had to keep. Removed rows come back and
 * changed rows regain their old values. Added rows are dropped unless they were edited later or
 * are still used by a kept row. The last test calls UnusedSymbolFinder.findUnused directly on
 * hand-built rows.
 */
package app.items

import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class UndoTest : HomeTest() {
    /**
     * The six state lists in a fixed order, so whole sessions can be compared before and after.
     */
    private fun AppSession.lists() =
        with(state) { listOf(apps.value, bundles.value, devices.value, pipelines.value, steps.value, chains.value) }

    private fun withProject(app: String): Pair<AppSession, AppRef> =
        SessionFactory.createSession(app).let { s -> s.history.addEntry("P"); s to s.state.apps.value[0] }

    @Test
    fun `undo puts removed rows back, turns changed ones back, drops added ones and saves`() {
        val s = SessionFactory.createSession("undo")
        listOf("O", "P", "Q").forEach(s.history::addEntry)
        val (_, p, q) = s.state.apps.value
        s.catalog.addEntry(p.id, "E", "", s.catalog.addFolder(p.id, "C", null)!!.id)
        s.items.addItem("I", p.id, s.folders.addFolder("F", p.id, null).id)
        s.flows.addItem("A", p.id)
        val j = s.items.addItem("J", q.id, null)
        val before = s.lists()
        // The block removes project p together with its entry, chapter, folder, item and album,
        // renames J, and adds new rows in q.
        val diff = s.presets.applyChange {
            s.history.removeEntry(p.id)
            s.items.renameItem(j.id, "K")
            s.catalog.addEntry(q.id, "New", "", s.catalog.addFolder(q.id, "New", null)!!.id)
            s.items.addItem("New", q.id, null)
            s.flows.addItem("New", q.id)
        }
        // Nothing was touched after the change, so nothing is kept; the reopened session matches,
        // which shows the undo was saved.
        assertEquals(0, s.presets.applyDiff(diff))
        assertEquals(before, s.lists())
        assertEquals(before, reopen("undo").lists())

        val empty = s.presets.applyChange { }
        assertTrue(empty.isEmpty)
        assertEquals(0, s.presets.applyDiff(empty))
        assertEquals(before, s.lists())
    }

    @Test
    fun `added rows edited since or still used stay and are counted`() {
        val (s, p) = withProject("kept")
        val k = s.flows.addItem("K", p.id)
        val j = s.items.addItem("J", p.id, null)
        lateinit var edited: Album
        lateinit var chained: Album
        lateinit var linked: FieldDecl
        val diff = s.presets.applyChange {
            s.items.renameItem(j.id, "J1")
            edited = s.flows.addItem("Edited", p.id)
            chained = s.flows.addItem("Chained", p.id)
            val outer = s.catalog.addFolder(p.id, "Outer", null)!!
            linked = s.catalog.addEntry(p.id, "Linked", "", s.catalog.addFolder(p.id, "Inner", outer.id)!!.id)
            s.catalog.addFolder(p.id, "Empty", null)
            s.items.addItem("Unused", p.id, null)
        }
        // These later edits make some added rows changed or used, so undo has to keep them.
        s.flows.renameItem(edited.id, "Edited 1")
        s.flows.linkChain(k.id, chained.id)
        s.flows.addLinkedTag(k.id, linked.id)
        s.items.renameItem(j.id, "J2")
        // Edited 1, Chained, Linked, Inner (holds Linked), Outer (holds Inner), and J edited again.
        assertEquals(6, s.presets.applyDiff(diff))
        // Empty and Unused were added but are neither edited nor used, so they are the only added
        // rows dropped.
        assertEquals(listOf("Outer", "Inner"), s.state.bundles.value.map { it.name })
        assertEquals(listOf("Linked"), s.state.devices.value.map { it.name })
        assertEquals(listOf("J2"), s.state.pipelines.value.map { it.name })
        assertEquals(listOf("K", "Edited 1", "Chained"), s.state.chains.value.map { it.name })
    }

    @Test
    fun `restored rows lose a gone folder, take a free name, and refill the active project`() {
        val (s, p) = withProject("names")
        val f = s.folders.addFolder("F", p.id, null)
        val i = s.items.addItem("I", p.id, f.id)
        val e = s.catalog.addEntry(p.id, "E", "", null)
        val a = s.flows.addItem("A", p.id)
        val diff = s.presets.applyChange {
            s.items.removeItem(i.id)
            s.catalog.removeEntries(listOf(e.id))
            s.flows.removeItem(a.id)
        }
        // After the change, the folder is deleted and new rows take the names I, E and A, so the
        // restored rows must adapt.
        s.folders.removeFolder(f.id)
        s.items.addItem("I", p.id, null)
        s.catalog.addEntry(p.id, "E", "", null)
        s.flows.addItem("A", p.id)
        assertEquals(0, s.presets.applyDiff(diff))
        assertEquals(listOf("I 2" to null, "I" to null), s.state.pipelines.value.map { it.name to it.group })
        assertEquals(listOf("E 2", "E"), s.state.devices.value.map { it.name })
        assertEquals(listOf("A 2", "A"), s.state.chains.value.map { it.name })

        // Undoing a project removal makes that project the selected one again.
        val gone = s.presets.applyChange { s.history.removeEntry(p.id) }
        assertNull(s.state.selectedApp.value)
        s.presets.applyDiff(gone)
        assertEquals(p, s.state.selectedApp.value)
    }

    @Test
    fun `findUnused removes only rows no kept row uses and counts the rest`() {
        val tabs = listOf(Chapter("c1"), Chapter("c2"), Chapter("c3", parentId = "c2"))
        val entries = listOf(FieldDecl("m1"), FieldDecl("m2", folderId = "c3"))
        // A tag with link:: refers to an entry, one with chain:: refers to an album, and a plain
        // tag such as d1 refers to an item.
        val items = listOf(FlowDefinition("d1"), FlowDefinition("d2", tags = listOf("link::m2")))
        val r2 = Album("r2", tags = listOf("chain::r3"))
        val albums = listOf(Album("r1", tags = listOf("d1")), r2, Album("r3"))
        // gone appears only in the old set, so ten old rows are still present; four of them are
        // removed and six are counted.
        val old = MoveSet(tabs, entries, items, albums + Album("gone"))
        val edited = albums.map { if (it == r2) it.copy(tags = it.tags + "d2") else it }
        // r1 goes, so d1 (used only by r1) goes; edited r2 keeps r3 and d2, d2 keeps m2, m2 keeps c3, c3 keeps c2.
        assertEquals(
            AddedRemoval(setOf("c1"), setOf("m1"), setOf("d1"), setOf("r1"), 10 - 4),
            UnusedSymbolFinder.findUnused(old, tabs, entries, items, edited),
        )
    }
}
