package app.items

import kotlinx.serialization.Serializable

/** A log entry. */
@Serializable
data class Tag(val text: String)
