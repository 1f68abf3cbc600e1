/*
 * Tests s.items on pipelines and s.folders on steps in a "shop" session with projects A and B,
 * mostly in memory, with one reopen at the end. Names are trimmed and kept unique per project and
 * folder regardless of case. A folder from another project is never used. Tag options are keyed
 * "<index>_<tag>" and renumbered on moves and removals. Removing a folder lifts its items to the
 * nearest remaining ancestor.
 */
package app.items

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ItemsTest : HomeTest() {
    lateinit var s: AppSession
    lateinit var a: String
    lateinit var b: String
    val items get() = s.items

    @BeforeEach
    fun open() {
        s = SessionFactory.createSession("shop")
        s.history.addEntry("A")
        s.history.addEntry("B")
        s.state.apps.value.let { a = it[0].id; b = it[1].id }
    }

    /**
     * Returns the stored pipeline with this id; the single call fails if it is missing.
     */
    fun item(id: String) = s.state.pipelines.value.single { it.id == id }

    @Test
    fun `items are added, copied and renamed within their project and folder`() {
        val fa = s.folders.addFolder("F", a, null)
        val fa2 = s.folders.addFolder("F2", a, null)
        val fb = s.folders.addFolder("G", b, null)
        val one = items.addItem(" One ", a, fa.id)
        val two = items.addItem("one", a, fa.id)
        // " One " trims to "One" at order 0, and "one" clashes with it in the same folder when
        // case is ignored, so it becomes "one 2" at order 1.
        assertEquals(listOf("One", fa.id, 0, "one 2", fa.id, 1), listOf(one, two).flatMap { listOf(it.name, it.group, it.order) })
        // fb belongs to project b, so this item lands in project a with no folder.
        assertNull(items.addItem("X", a, fb.id).group)

        // Passing the same id twice yields two copies, "One Copy" and "One Copy 2".
        val copies = items.addItems(listOf(one.id, one.id), a, fa2.id)
        assertEquals(listOf("One Copy", "One Copy 2"), copies.map { it.name })
        assertTrue(copies.all { it.id != one.id && it.kind == a && it.group == fa2.id })
        // Copying into another project's folder makes nothing, and the count of 5 is One, one 2, X
        // and the two copies.
        assertEquals(emptyList(), items.addItems(listOf(one.id), a, fb.id))
        assertEquals(5, s.state.pipelines.value.size)

        assertFalse(items.renameItem(two.id, " ONE "))
        // copies[0] lives in fa2, so "one" is free there even though it is taken in fa.
        assertTrue(items.renameItem(copies[0].id, "one"))
        assertEquals(listOf("one 2", "one"), listOf(two.id, copies[0].id).map { item(it).name })
    }

    @Test
    fun `tags carry their attachments and options`() {
        val id = items.addItem("I", a, null).id
        items.addTag(id, "t1")
        val key = items.addAttachment(id, "T", "b")
        items.addTag(id, "t2")
        items.setAttachment(id, key, " T2 ", "b2")
        items.setOption(id, 0, "t1", Option("v1"))
        items.setOption(id, 2, "t2", Option("v2"))
        assertEquals(listOf("t1", key, "t2"), item(id).tags)
        assertEquals(mapOf(key to Attachment("T2", "b2")), item(id).attachments)

        // The tags start as [t1, key, t2]. moveTag removes and then inserts at the target, so 0→2
        // gives [key, t2, t1], and target 3 is out of range, so the second move does nothing. The
        // options follow: "0_t1" becomes "2_t1" and "2_t2" becomes "1_t2".
        items.moveTag(id, 0, 2)
        items.moveTag(id, 0, 3)
        assertEquals(listOf(key, "t2", "t1"), item(id).tags)
        assertEquals(mapOf("1_t2" to Option("v2"), "2_t1" to Option("v1")), item(id).options)

        // Removing index 0 drops key together with its attachment and renumbers the options to
        // "0_t2" and "1_t1"; index 2 is then out of range and ignored.
        items.removeTag(id, 0)
        items.removeTag(id, 2)
        assertEquals(listOf("t2", "t1"), item(id).tags)
        assertEquals(emptyMap(), item(id).attachments)
        assertEquals(mapOf("0_t2" to Option("v2"), "1_t1" to Option("v1")), item(id).options)
        // A removal option deletes the stored key instead of storing itself.
        items.setOption(id, 1, "t1", Option(removal = true))
        assertEquals(setOf("0_t2"), item(id).options.keys)
    }

    @Test
    fun `label, note, reference, excluded and links are set, unused units dropped`() {
        val id = items.addItem("I", a, null).id
        val other = items.addItem("J", a, null).id
        s.operations.replaceUnits(listOf(Link("u1"), Link("u2"), Link("u3")), emptySet())
        items.setLabel(id, "L")
        items.setNote(id, "N")
        items.setReference(id, "k", "v")
        items.setExcluded(id, setOf("e"))
        items.setLinks(id, listOf("u1", "u2"))
        items.setLinks(other, listOf("U2"))
        with(item(id)) { assertEquals(listOf("L", "N", "k", "v", setOf("e"), listOf("u1", "u2")), listOf(label, note, refKey, refValue, excluded, links)) }

        // A null key clears the value as well, as the next check shows.
        items.setReference(id, null, "v")
        items.setLinks(id, emptyList())
        with(item(id)) { assertEquals(listOf(null, null, emptyList<String>()), listOf(refKey, refValue, links)) }
        // u1 loses its only link and is dropped. u2 stays through other's "U2", which is matched
        // regardless of case, and u3 stays even though it was never linked.
        assertEquals(listOf("u2", "u3"), s.operations.units.value.map { it.name })
    }

    @Test
    fun `items are grouped and reparented after the ones already there`() {
        val fa = s.folders.addFolder("F", a, null)
        val fb = s.folders.addFolder("G", b, null)
        val old = items.addItem("Old", a, fa.id).id
        val x = items.addItem("X", a, null).id
        val dup = items.addItem("old", a, null).id
        val y = items.addItem("Y", b, null).id
        val z = items.addItem("Z", b, null).id
        fun where(id: String) = item(id).let { listOf(it.kind, it.group, it.order) }

        items.groupItems(listOf(old, x, y, dup), a, fa.id)
        // old keeps order 0, x takes 1, and y moves in from project b at 2; dup stays loose
        // because "old" clashes with "Old" in fa.
        assertEquals(listOf(0, 1, 2), listOf(old, x, y).map { where(it)[2] })
        assertEquals(listOf(listOf(a, fa.id), listOf(a, null)), listOf(y, dup).map { where(it).take(2) })
        // fb is in project b, so x leaves fa and ends with no folder.
        items.groupItems(listOf(x), a, fb.id)
        assertNull(item(x).group)

        val loose = items.addItem("N", null, null).id
        // An unknown folder leaves both items without a folder.
        items.reparentItems(listOf(x, loose), "unknown")
        assertEquals(listOf(null, null), listOf(x, loose).map { item(it).group })
        // x goes to fa at order 3, one past the highest order there (2) and not the count, while z
        // stays in project b because fa belongs to project a.
        items.reparentItems(listOf(x, z), fa.id)
        assertEquals(listOf(listOf(a, fa.id, 3), listOf(b, null, 0)), listOf(x, z).map(::where))
    }

    @Test
    fun `folders are added, renamed and removed, their items moving up`() {
        val f = s.folders
        val top = f.addFolder("Top", a, null)
        val fb = f.addFolder("B", b, null)
        val mid = f.addFolder(" Mid ", a, top.id)
        val low = f.addFolder("Low", a, mid.id)
        val side = f.addFolder("Side", a, top.id)
        // The sort value counts siblings under the same parent: mid is top's first child, side is
        // its second, and the root folders of each project start at 0.
        assertEquals(listOf(0, 0, 0, 1), listOf(top, fb, mid, side).map { it.sort })
        // A parent folder from another project is rejected.
        assertFailsWith<IllegalArgumentException> { f.addFolder("X", a, fb.id) }
        // A blank name is ignored, and " Aside " is trimmed.
        f.renameFolder(mid.id, " ")
        f.renameFolder(side.id, " Aside ")
        assertEquals(listOf("Top", "B", "Mid", "Low", "Aside"), s.state.steps.value.map { it.name })

        items.addItem("Doc", a, top.id)
        val moved = items.addItem("doc", a, low.id).id
        // Removing mid also removes low, and the doc in low moves up to top; "Doc" already exists
        // there, so it becomes "doc 2".
        f.removeFolder(mid.id)
        assertEquals(listOf("Top", "B", "Aside"), s.state.steps.value.map { it.name })
        assertEquals(listOf(top.id, "doc 2"), item(moved).let { listOf(it.group, it.name) })

        // The reopened session must hold the same folders and the same moved item, which shows the
        // changes were written.
        val next = reopen("shop")
        assertEquals(s.state.steps.value.toSet(), next.state.steps.value.toSet())
        assertEquals(item(moved), next.state.pipelines.value.single { it.id == moved })
    }
}
