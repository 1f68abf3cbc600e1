/*
 * Serializable watch record made of a target kind, a scope and a name.
 */
package app.items

import kotlinx.serialization.Serializable

typealias WatchKind = WatchTarget.TargetKind

@Serializable
data class WatchEntry(val kind: WatchKind, val scope: String, val name: String)
