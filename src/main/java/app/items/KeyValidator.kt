package app.items

/** Rules of the special tags: inline attachment keys and entry links. */
object KeyValidator {
    /** True when [key] is an inline attachment key. */
    fun isValid(key: String): Boolean = key.startsWith("inline::")

    /** The tag that links to the entry with [linkKey]. */
    fun normalize(linkKey: String): String = "link::" + linkKey.trim()
}
