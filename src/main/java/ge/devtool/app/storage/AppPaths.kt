/*
 * Builds every path the library stores under. The root is read from the system property on each
 * call, so setting app.items.home later redirects every path built after that. With the property
 * unset and app "shop", presetsFile gives ~/.app-items/apps/shop/local-presets.json.
 */
package ge.devtool.app.storage

import java.io.File

/** Where the library keeps its files: under the `app.items.home` system property, else `~/.app-items`. */
object AppPaths {
    fun root(): File = File(System.getProperty("app.items.home") ?: "${System.getProperty("user.home")}/.app-items")
    fun appDir(app: String): File = File(root(), "apps/$app")
    fun presetsFile(app: String): File = File(appDir(app), "local-presets.json")
    /** The id registry of the app's project folder. */
    fun userPipelinesDir(app: String): File = File(appDir(app), "flow-ids.json")
    /** The legacy one-file project. */
    fun defaultsFile(app: String): File = File(appDir(app), "flows.json")
    fun watchlistFile(): File = File(root(), "watchlist.json")
}
