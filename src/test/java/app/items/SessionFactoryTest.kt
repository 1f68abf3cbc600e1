/*
 * Checks that a project name is trimmed when added and saved, so that a reopened session lists it
 * and selects it.
 */
package app.items

import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class SessionFactoryTest : HomeTest() {
    @Test
    fun `a project added in one session is seen by the next`() {
        SessionFactory.createSession("shop").history.addEntry("  Checkout ")

        val next = reopen("shop")
        assertEquals(listOf("Checkout"), next.state.apps.value.map { it.text })
        assertEquals("Checkout", next.state.selectedApp.value?.text)
    }
}
