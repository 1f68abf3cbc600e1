/*
 * Exercises s.flows on albums (state.chains) in a session for app "a" with three projects,
 * checking each change both in memory and after reopen, which reloads from the stored files. Names
 * are trimmed and kept unique per project without regard to case. Tag options are keyed by index
 * and tag. Links, units and attachments follow whatever still uses them.
 */
package app.items

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class AlbumsTest : HomeTest() {
    private lateinit var s: AppSession
    private lateinit var p: String
    private lateinit var q: String
    private lateinit var r: String
    private val f get() = s.flows

    @BeforeEach
    fun open() {
        s = SessionFactory.createSession("a")
        listOf("P", "Q", "R").forEach(s.history::addEntry)
        // Destructures the app ids in creation order, so p, q and r are the projects P, Q and R.
        s.state.apps.value.map { it.id }.let { (a, b, c) -> p = a; q = b; r = c }
    }

    /**
     * The single call throws when the id is missing or appears twice, so each lookup also checks
     * uniqueness.
     */
    private fun AppSession.album(id: String) = state.chains.value.single { it.id == id }
    private fun AppSession.names(group: String) = state.chains.value.filter { it.group == group }.map { it.name }

    @Test
    fun `albums are added, copied, renamed and removed within their project`() {
        val a = f.addItem(" Box ", p); val b = f.addItem("box", p); val c = f.addItem("Box", q)
        // " Box " trims to "Box"; "box" clashes with it when case is ignored and becomes "box 2";
        // "Box" in q has no clash.
        assertEquals(listOf("Box", "box 2", "Box"), listOf(a, b, c).map { it.name })
        val copies = f.addItems(listOf(a.id, c.id, "nope"), q)
        // The unknown id is skipped, and the copies take " Copy" and then " Copy 2" with new ids.
        assertEquals(listOf("Box Copy", "Box Copy 2"), copies.map { it.name })
        assertTrue(copies.none { it.id == a.id || it.id == c.id })
        // " BOX " trims to a name already taken in p when case is ignored, so the rename is
        // refused.
        assertFalse(f.renameItem(b.id, " BOX "))
        assertTrue(f.renameItem(b.id, "Box Copy")) // taken only in another project
        assertTrue(f.renameItem("nope", "Box"))
        f.removeItem(c.id)
        val n = reopen("a")
        // p holds the original and b under its new name; removing c leaves q with only the copies,
        // in creation order.
        assertEquals(listOf("Box", "Box Copy"), n.names(p))
        assertEquals(copies.map { it.id }, n.state.chains.value.filter { it.group == q }.map { it.id })
        assertEquals(listOf("Box Copy", "Box Copy 2"), n.names(q))
    }

    @Test
    fun `setGroup moves the selected albums but never a second one of the same name`() {
        val pen = f.addItem("Pen", q); val pen2 = f.addItem("pen", r); val ink = f.addItem("Ink", r)
        // Pen and Ink move to p, but pen stays in r because "Pen" reached p first and the two
        // names clash when case is ignored.
        f.setGroup(listOf(pen.id, pen2.id, ink.id), p)
        val moved = s.state.chains.value
        f.setGroup(listOf(pen2.id, pen.id), p) // every album skipped: a clash, or already there
        assertEquals(moved, s.state.chains.value)
        val n = reopen("a")
        assertEquals(listOf("Pen", "Ink"), n.names(p))
        assertEquals(listOf("pen"), n.names(r))
    }

    @Test
    fun `tags, linked tags and chain links refuse unknown keys and cycles`() {
        val a = f.addItem("A", p); val b = f.addItem("B", p)
        val e = s.catalog.addEntry(p, "E", "text", null)
        f.addTag(a.id, "t"); f.addLinkedTag(a.id, e.id); f.addLinkedTag(a.id, "nope")
        // The link b→a is refused because a already links to b, and a→a links to itself, so only a
        // gains tags.
        f.linkChain(a.id, b.id); f.linkChain(b.id, a.id); f.linkChain(a.id, a.id)
        val n = reopen("a")
        // Tags are stored as the plain tag, link::<entry id> and chain::<album id>, in call order;
        // the link to "nope" names no entry and is dropped.
        assertEquals(listOf("t", "link::${e.id}", "chain::${b.id}"), n.album(a.id).tags)
        assertEquals(emptyList(), n.album(b.id).tags)
    }

    @Test
    fun `inline entries and options follow their tags`() {
        val id = f.addItem("B", p).id
        // k becomes a tag of its own, so after these calls the tags are [k, t, k]; option keys
        // take the form "<index>_<tag>".
        val k = f.addInlineEntry(id, " Size ", "10"); f.addTag(id, "t"); f.addTag(id, k)
        f.setInlineValue(id, k, " Len ", "20")
        f.setOption(id, 1, "t", Option("v"))
        f.setOption(id, 2, k, Option("w")); f.setOption(id, 2, k, Option(removal = true))
        // Moving index 1 to 2 gives [k, k, t] and renumbers "1_t" to "2_t". Option w was removed
        // again, and index 9 is out of range and ignored.
        f.moveTag(id, 1, 2)
        f.removeTagAt(id, 9)
        with(s.album(id)) {
            assertEquals(listOf(k, k, "t"), tags)
            assertEquals(mapOf("2_t" to Option("v")), options)
        }
        f.removeTagAt(id, 0) // the other k still holds the attachment
        assertEquals(mapOf(k to Attachment("Len", "20")), s.album(id).attachments)
        // Removing the last k drops its attachment and renumbers "1_t" to "0_t".
        f.removeTagAt(id, 0)
        with(reopen("a").album(id)) {
            assertEquals(listOf("t"), tags)
            assertEquals(emptyMap(), attachments)
            assertEquals(mapOf("0_t" to Option("v")), options)
        }
    }

    @Test
    fun `note, title, excluded names and links, and the unit list they leave`() {
        val a = f.addItem("A", p); val b = f.addItem("B", p)
        s.operations.replaceUnits(listOf(Link("x"), Link("y"), Link("z")), emptySet())
        // b's "Y" keeps y alive. x is dropped because nothing links it once a's links are
        // replaced, and z stays because a links it.
        f.replaceLinks(a.id, listOf("x", "y")); f.replaceLinks(b.id, listOf("Y")); f.replaceLinks(a.id, listOf("z"))
        f.setNote(a.id, "n"); f.updateItem(a.id, "T", "S"); f.setExcluded(a.id, setOf("e"))
        // A null title clears the subtitle too, as the later check on b shows.
        f.updateItem(b.id, "T", "S"); f.updateItem(b.id, null, "S")
        val n = reopen("a")
        assertEquals(listOf("y", "z"), n.operations.units.value.map { it.name })
        with(n.album(a.id)) { assertEquals(listOf("n", "T", "S", listOf("z"), setOf("e")), listOf(note, title, subtitle, links, excluded)) }
        with(n.album(b.id)) { assertNull(title); assertNull(subtitle) }
    }
}
