/*
 * Identifies a watched item or album by its kind and id.
 */
package app.items

/** A watched item ([TargetKind.FLOW]) or album ([TargetKind.ALBUM]), by id. */
data class WatchTarget(val kind: TargetKind, val name: String) {
    enum class TargetKind { FLOW, ALBUM }
}
