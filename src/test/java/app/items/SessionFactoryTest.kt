package app.items

import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SessionFactoryTest {
    @TempDir
    lateinit var home: Path

    @Test
    fun `a project added in one session is seen by the next`() {
        System.setProperty("app.items.home", home.toString())
        SessionFactory.createSession("shop").history.addEntry("  Checkout ")

        val next = SessionFactory.createSession("shop")
        assertTrue(next.control.isAvailable())
        assertEquals(listOf("Checkout"), next.state.apps.value.map { it.text })
        assertEquals("Checkout", next.state.selectedApp.value?.text)
    }
}
