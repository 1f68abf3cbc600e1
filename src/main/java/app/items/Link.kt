package app.items

import kotlinx.serialization.Serializable

/** A unit of the unit list. */
@Serializable
data class Link(val name: String)
