/*
 * Wraps a given path, or an app's folder from AppPaths, in a Bundle whose flowsDir is its "flows"
 * subfolder.
 */
package app.items

import ge.devtool.app.storage.AppPaths
import java.io.File

/** Where a bundle's files are: the bundle [file] itself and its project folder [flowsDir]. */
object BundleRegistry {
    class Bundle(val file: File) {
        val flowsDir: File get() = File(file, "flows")
    }

    fun forPath(path: String): Bundle = Bundle(File(path))

    fun forApp(app: String): Bundle = Bundle(AppPaths.appDir(app))
}
