/*
 * Shows problems the user must see by logging them under the tag "Notification", joining title and
 * detail with ": ", or using the title alone when detail is null.
 */
package ge.devtool.app.storage

/** What the user must see; written through [AppLogger]. */
object AppNotifications {
    fun error(title: String, detail: String?) = AppLogger.e("Notification", listOfNotNull(title, detail).joinToString(": "))
    fun warn(title: String, detail: String?) = AppLogger.w("Notification", listOfNotNull(title, detail).joinToString(": "))
}
