package app.items

import kotlinx.serialization.Serializable

/** A step preset. */
@Serializable
data class Preset(val name: String, val isBuiltIn: Boolean = false)
