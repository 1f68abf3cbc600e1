/*
 * Drives the catalog and history services through real sessions and checks the state lists,
 * sometimes again in a reopened session. Projects are rows of state.apps, chapters are rows of
 * bundles and entries are rows of devices. Folders, items and flows owned by a project show up in
 * steps, pipelines and chains. Each test builds a session, makes adds, renames, moves, copies or
 * removals, and then compares names, owners and parents.
 */
package app.items

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ProjectsAndEntriesTest : HomeTest() {

    /**
     * Projects are added in argument order, so the returned ids follow that order and can be
     * destructured by position.
     */
    private fun session(vararg projects: String): Pair<AppSession, List<String>> {
        val s = SessionFactory.createSession("shop")
        projects.forEach { s.history.addEntry(it) }
        return s to s.state.apps.value.map { it.id }
    }

    /**
     * single throws unless exactly one row has the id, so a vanished row fails the test here.
     */
    private fun AppSession.entry(id: String) = state.devices.value.single { it.id == id }
    private fun AppSession.chapter(id: String) = state.bundles.value.single { it.id == id }

    @Test
    fun `projects are added, renamed and removed with all they own`() {
        val (s, ids) = session(" Shop ", "Bank")
        val (p, q) = ids
        assertEquals("Shop", s.state.selectedApp.value?.text)
        s.history.editEntry(p, " Store ")
        // A blank new name must leave the project as Store rather than empty it.
        s.history.editEntry(p, " ")
        assertEquals(listOf("Store", "Bank"), s.state.apps.value.map { it.text })
        assertEquals("Store", s.state.selectedApp.value?.text)
        for (id in ids) {
            s.catalog.addEntry(id, "E", "", s.catalog.addFolder(id, "C", null)!!.id)
            s.folders.addFolder("F", id, null)
            s.items.addItem("I", id, null)
            s.flows.addItem("A", id)
        }
        // Removing p must take all five kinds of rows it owns and move the selection to Bank; the
        // loop repeats the checks on the reopened session, which shows the removal was saved.
        s.history.removeEntry(p)
        val next = reopen("shop")
        for (v in listOf(s.state, next.state)) {
            assertEquals("Bank", v.selectedApp.value?.text)
            val owners = listOf(v.bundles.value.map { it.projectId }, v.devices.value.map { it.projectId },
                v.steps.value.map { it.kind }, v.pipelines.value.map { it.kind }, v.chains.value.map { it.group })
            assertEquals(List(5) { listOf(q) }, owners)
        }
        s.history.removeEntry(q)
        assertNull(s.state.selectedApp.value)
    }

    @Test
    fun `entries are added, updated, renamed, removed and moved`() {
        val (s, ids) = session("Shop", "Bank")
        val (p, q) = ids
        val c = s.catalog
        val a = c.addFolder(p, "A", null)!!
        val other = c.addFolder(q, "Other", null)!!
        val login = c.addEntry(p, "Login", "t", a.id)
        // The name is trimmed, and because it clashes with Login ignoring case within the folder,
        // it gets the suffix 2.
        val second = c.addEntry(p, " login ", "", a.id)
        assertEquals("login 2" to a.id, second.name to second.folderId)
        // other belongs to project q, so an entry added to p with it stays in p and lands at the
        // root.
        val root = c.addEntry(p, "Root", "", other.id)
        assertEquals(p to null, root.projectId to root.folderId)

        // A name clashing with Login ignoring case makes updateEntry return false and keeps the
        // old name, yet the next assertion expects the new text x to be stored.
        assertFalse(c.updateEntry(second.id, "LOGIN", "x"))
        assertEquals("login 2" to "x", s.entry(second.id).let { it.name to it.text })
        assertTrue(c.updateEntry(second.id, "Logout", "y"))
        assertEquals("Logout", s.entry(second.id).name)

        // The lambda receives the current text: success turns t into t!, a failure leaves it
        // unchanged, and an unknown id gives a failure.
        assertTrue(c.renameEntry(login.id) { Result.success("$it!") }.isSuccess)
        assertTrue(c.renameEntry(login.id) { Result.failure(IllegalStateException()) }.isFailure)
        assertTrue(c.renameEntry("gone") { Result.success("") }.isFailure)
        assertEquals("t!", s.entry(login.id).text)

        // A root entry named Login stays put; Root moves into A.
        val loose = c.addEntry(p, "Login", "", null)
        c.moveEntriesToFolder(listOf(loose.id, root.id), a.id)
        assertEquals(listOf(null, a.id), listOf(loose, root).map { s.entry(it.id).folderId })
        // Login is taken in Other, so only Logout crosses to the other project.
        c.addEntry(q, "login", "", other.id)
        c.moveEntries(listOf(login.id, second.id), q, other.id)
        assertEquals(p to a.id, s.entry(login.id).let { it.projectId to it.folderId })
        assertEquals(q to other.id, s.entry(second.id).let { it.projectId to it.folderId })

        c.removeEntries(listOf(root.id, loose.id))
        assertEquals(listOf("Login", "Logout", "login"), s.state.devices.value.map { it.name })
    }

    @Test
    fun `chapters are added, renamed and removed`() {
        val (s, ids) = session("Shop")
        val p = ids.single()
        val c = s.catalog
        val top = c.addFolder(p, "Top", null)!!
        val kids = listOf("K1", "K2").map { c.addFolder(p, it, top.id)!! }
        assertEquals(listOf(top.id to 0, top.id to 1), kids.map { it.parentId to it.order })
        assertNull(c.addFolder(p, " ", null))
        assertNull(c.addFolder("none", "X", null))
        c.renameFolder(top.id, " Main ")
        assertEquals("Main", s.chapter(top.id).name)

        c.addEntry(p, "E", "", kids[0].id)
        // A folder counts as used when an entry sits in it or anywhere below it: top fails through
        // K1, K1 holds the entry itself, and only the empty K2 is deleted.
        assertFalse(c.deleteUnusedFolder(top.id))
        assertFalse(c.deleteUnusedFolder(kids[0].id))
        assertTrue(c.deleteUnusedFolder(kids[1].id))

        val keep = c.addFolder(p, "Keep", null)!!
        c.addEntry(p, "E", "", keep.id)
        c.removeFolder(top.id)
        assertEquals(listOf("Keep"), s.state.bundles.value.map { it.name })
        assertEquals(listOf(keep.id), s.state.devices.value.map { it.folderId })
    }

    @Test
    fun `entries and chapter subtrees are copied and relocated`() {
        val (s, ids) = session("Shop", "Bank")
        val (p, q) = ids
        val c = s.catalog
        val top = c.addFolder(p, "Top", null)!!
        val kid = c.addFolder(p, "Kid", top.id)!!
        val login = c.addEntry(p, "Login", "t", kid.id)
        // Copies get fresh ids and names Login Copy, then Login Copy 2 on the next clash, which
        // gives three distinct ids.
        val copies = c.createEntries(listOf(login.id, login.id), p, kid.id)
        assertEquals(listOf("Login Copy", "Login Copy 2"), copies.map { it.name })
        assertEquals(3, s.state.devices.value.map { it.id }.toSet().size)

        val dest = c.addFolder(q, "Dest", null)!!
        // The whole subtree is copied into q under dest with new ids; names are kept and every
        // copied entry belongs to q.
        val copy = c.importEntry(top.id, q, dest.id)!!
        assertTrue(copy.id != top.id)
        assertEquals(Triple("Top", q, dest.id), Triple(copy.name, copy.projectId, copy.parentId))
        val kidCopy = s.state.bundles.value.single { it.parentId == copy.id }
        assertEquals("Kid" to q, kidCopy.name to kidCopy.projectId)
        val copied = s.state.devices.value.filter { it.folderId == kidCopy.id }
        assertEquals(listOf("Login", "Login Copy", "Login Copy 2"), copied.map { it.name })
        assertTrue(copied.all { it.projectId == q } && copied.none { it.id == login.id })

        // A parent inside the subtree is refused.
        val tree = UnitTree(s.state.bundles.value, s.state.devices.value)
        assertNull(UnitTreeOps.relocateUnit(tree, top.id, p, kid.id, 0))
        // importFolder moves the original rows: top goes to q's root with order 1, after Dest at
        // 0, and Kid and its entry follow into q with their parents unchanged.
        assertTrue(c.importFolder(top.id, q, null))
        assertEquals(Triple(q, null, 1), s.chapter(top.id).let { Triple(it.projectId, it.parentId, it.order) })
        assertEquals(q to top.id, s.chapter(kid.id).let { it.projectId to it.parentId })
        assertEquals(q to kid.id, s.entry(login.id).let { it.projectId to it.folderId })
    }
}
