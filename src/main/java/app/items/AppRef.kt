/*
 * Serializable project row; FlowSync names the project's module folder after its text.
 */
package app.items

import kotlinx.serialization.Serializable

/** A project ("app"). */
@Serializable
data class AppRef(val id: String, val text: String = "") {
    val key: String get() = id
}
