package app.items

import kotlinx.serialization.Serializable

/** A saved search; [tags] are the unit names it uses. */
@Serializable
data class SavedSearch(val name: String, val tags: List<String> = emptyList())
