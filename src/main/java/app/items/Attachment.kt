/*
 * Serializable titled attachment; body defaults to empty, so the JSON may omit it.
 */
package app.items

import kotlinx.serialization.Serializable

@Serializable
data class Attachment(val title: String, val body: String = "")
