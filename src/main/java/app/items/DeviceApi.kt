/*
 * Declares every edit of item rows: creating, renaming, removing, grouping and reparenting, plus
 * changes to tags, attachments, options, label, note, links, exclusions and reference.
 */
package app.items

/** Items. */
interface DeviceApi {
    fun addItem(name: String, kind: String?, group: String?): FlowDefinition
    fun addItems(names: List<String>, kind: String, group: String?): List<FlowDefinition>
    fun renameItem(id: String, name: String): Boolean
    fun addAttachment(id: String, title: String, body: String): String
    fun setAttachment(id: String, key: String, title: String, body: String)
    fun removeItem(id: String)
    fun addTag(id: String, tag: String)
    fun setLabel(id: String, label: String?)
    fun setNote(id: String, note: String?)
    fun setLinks(id: String, links: List<String>)
    fun setExcluded(id: String, excluded: Set<String>)
    /**
     * Tags are addressed by their list position, so removing or moving a tag shifts the positions
     * of the tags after it.
     */
    fun removeTag(id: String, index: Int)
    fun moveTag(id: String, fromIndex: Int, toIndex: Int)
    fun setOption(id: String, slot: Int, tag: String, option: Option)
    fun setReference(id: String, key: String?, value: String?)
    fun groupItems(ids: Collection<String>, kind: String, group: String?)
    fun reparentItems(ids: Collection<String>, group: String?)
}
