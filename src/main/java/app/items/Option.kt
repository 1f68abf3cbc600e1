package app.items

import kotlinx.serialization.Serializable

/** A tag's option; a [removal] option deletes the stored one instead of being kept. */
@Serializable
data class Option(val value: String = "", val removal: Boolean = false)
