/*
 * Declares every edit of album rows: creating, removing, renaming and regrouping, plus changes to
 * tags, links to chains, inline entries, options, note, title, links and exclusions.
 */
package app.items

/** Albums. */
interface ItemEditor {
    fun addItem(name: String, group: String?): Album
    fun addItems(names: List<String>, group: String): List<Album>
    fun removeItem(id: String)
    fun renameItem(id: String, name: String): Boolean
    fun setGroup(ids: Collection<String>, group: String)
    fun addTag(id: String, tag: String)
    fun addLinkedTag(id: String, linkKey: String)
    fun linkChain(itemId: String, chainId: String)
    fun addInlineEntry(id: String, key: String, value: String): String
    fun setInlineValue(id: String, key: String, newKey: String, value: String)
    /**
     * Tag positions shift after a removal or a move, so an index is valid only against the current
     * tag list.
     */
    fun removeTagAt(id: String, index: Int)
    fun moveTag(id: String, from: Int, to: Int)
    fun setOption(id: String, position: Int, key: String, option: Option)
    fun setNote(id: String, name: String?)
    fun updateItem(id: String, title: String?, subtitle: String?)
    fun replaceLinks(id: String, hrefs: List<String>)
    fun setExcluded(id: String, names: Set<String>)
}
