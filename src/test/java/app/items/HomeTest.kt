/*
 * Gives each test an empty storage home. Because AppPaths reads app.items.home on every call,
 * setting the property per test sends all storage into that test's temp folder, and reopen also
 * checks that a new session finds the stored files.
 */
package app.items

import java.nio.file.Path
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir

/** Points `app.items.home` at a fresh folder for each test; after it, waits for the shared background writer. */
abstract class HomeTest {
    @TempDir
    lateinit var home: Path

    @BeforeEach
    fun setHome() {
        System.setProperty("app.items.home", "$home")
    }

    /** A new session over [app]'s stored project, loaded from its files, which must exist. */
    protected fun reopen(app: String) = SessionFactory.createSession(app).also { assertTrue(it.control.isAvailable()) }

    @AfterEach
    fun awaitWrites() {
        SessionFactory.createSession("shop").control.isAvailable()
    }
}
