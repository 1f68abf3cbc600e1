/*
 * Makes a name file-safe; for example "My App!" becomes "my_app_".
 */
package app.items

object AssetNames {
    /** Lower-cased, with every character but `a-z 0-9 . _ -` turned into `_`. */
    fun normalize(s: String): String = s.lowercase().replace(Regex("[^a-z0-9._-]"), "_")
}
