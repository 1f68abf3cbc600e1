/*
 * Applies edits to a shared list of Album items held in ProjectState. Each public method takes
 * state.lock, bumps state.version, builds a new list (usually by mapping and copying the one
 * matching item) and writes it to state.state.groupsFlow, then asks the Coordinator to push a
 * snapshot. The lock keeps each read-modify-write through this class from interleaving with
 * another. A few methods return early or skip the snapshot when nothing changed.
 */
package app.items

import kotlinx.coroutines.flow.update
import java.util.UUID

class ItemRepository(
    private val state: ProjectState,
    private val persister: Coordinator,
) : ItemEditor {

    /**
     * The name is trimmed before the uniqueness check, and the group (which may be null) is passed
     * to that check; the id is a fresh random UUID string.
     */
    override fun addItem(name: String, group: String?): Album {
        synchronized(state.lock) {
            state.version++
            // A name already taken in the group is replaced by a unique one.
            val item = Album(
                id = UUID.randomUUID().toString(), name = makeUniqueName(name.trim(), group), group = group
            )
            state.state.groupsFlow.value = state.groups.value + item
            persister.pushSnapshot(); return item
        }
    }

    /**
     * The version is bumped even when StepCloner returns nothing; only a non-empty result is
     * appended to the end of the list and triggers a snapshot.
     */
    override fun addItems(names: List<String>, group: String): List<Album> {
        synchronized(state.lock) {
            state.version++
            val added = StepCloner.cloneChains(state.groups.value, names, group)
            if (added.isNotEmpty()) {
                state.state.groupsFlow.value += added
                persister.pushSnapshot()
            }
            return added
        }
    }

    /**
     * An unknown id still rewrites an equal list and pushes a snapshot.
     */
    override fun removeItem(id: String) {
        synchronized(state.lock) {
            state.version++
            state.state.groupsFlow.value = state.groups.value.filter { it.id != id }
            persister.pushSnapshot()
        }
    }

    override fun renameItem(id: String, name: String): Boolean {
        synchronized(state.lock) {
            state.version++
            val items = state.groups.value
            // An unknown id counts as success and changes nothing.
            val cur = items.find { it.id == id } ?: return true
            // A match from ItemLookup.findUnique within the item's group, given the item's own id,
            // rejects the rename with false.
            if (ItemLookup.findUnique(items, cur.group, name, id) != null) return false
            state.state.groupsFlow.value = items.map {
                if (it.id == id) it.copy(name = name.trim()) else it
            }
            persister.pushSnapshot(); return true
        }
    }

    /**
     * ItemLookup.uniqueName gets a predicate that tests each candidate against the current list
     * through hasDuplicate.
     */
    private fun makeUniqueName(name: String, group: String?): String {
        return ItemLookup.uniqueName(name) { hasDuplicate(group, it) }
    }

    override fun setGroup(ids: Collection<String>, group: String) {
        synchronized(state.lock) {
            state.version++
            val idSet = ids.toHashSet()
            // An empty id collection returns after the version bump without writing the list.
            if (idSet.isEmpty()) return
            var dirty = false

            // The index is built once from the names and groups of the current list and is
            // consulted for every item that would move.
            val nameIndex = TextIndex(state.groups.value, { it.name }, { it.group })

            state.state.groupsFlow.value = state.groups.value.map { item ->
                if (item.id !in idSet || item.group == group) {
                    return@map item
                }
                // When addIfAbsent reports false, the item stays in its old group.
                if (!nameIndex.addIfAbsent(item, group)) {
                    return@map item
                }
                dirty = true
                item.copy(group = group)
            }

            // The new list is always written, but a snapshot is pushed only if at least one item
            // actually moved.
            if (dirty) {
                persister.pushSnapshot()
            }
        }
    }

    override fun addTag(id: String, tag: String) {
        synchronized(state.lock) {
            state.version++
            state.state.groupsFlow.value = state.groups.value.map {
                // Tags are a list, so adding an existing tag stores a second copy.
                if (it.id == id) it.copy(tags = it.tags + tag) else it
            }
            persister.pushSnapshot()
        }
    }

    override fun addLinkedTag(id: String, linkKey: String) {
        synchronized(state.lock) {
            state.version++
            if (state.sessions.value.none { it.key == linkKey }) return
            val tag = KeyValidator.normalize(linkKey)
            state.state.groupsFlow.value = state.groups.value.map {
                if (it.id == id) it.copy(tags = it.tags + tag) else it
            }
            persister.pushSnapshot()
        }
    }

    override fun linkChain(itemId: String, chainId: String) {
        synchronized(state.lock) {
            state.version++
            val flow = state.state.groupsFlow; val tag = "chain::$chainId"
            var mutated = false
            // flow.update may run its lambda more than once under contention, so mutated is set in
            // both branches and reflects the final run. For chainId "b" the tag added is
            // "chain::b", and only when an item with id "b" exists and Validator.createsCycle
            // returns false.
            flow.update { cur ->
                if (cur.any { it.id == chainId } && !Validator.createsCycle(cur, itemId, chainId)) {
                    mutated = true
                    cur.map { if (it.id == itemId) it.copy(tags = it.tags + tag) else it }
                } else {
                    mutated = false
                    cur
                }
            }
            if (mutated) persister.pushSnapshot()
        }
    }

    override fun addInlineEntry(id: String, key: String, value: String): String {
        synchronized(state.lock) {
            state.version++
            val k = "inline::${UUID.randomUUID()}"
            state.state.groupsFlow.value = state.groups.value.map {
                if (it.id == id) it.copy(
                    tags = it.tags + k, attachments = it.attachments + (k to Attachment(key.trim(), value))
                ) else it
            }
            persister.pushSnapshot()
            return k
        }
    }

    override fun setInlineValue(id: String, key: String, newKey: String, value: String) {
        synchronized(state.lock) {
            state.version++
            state.state.groupsFlow.value = state.groups.value.map {
                // Only an existing attachment is changed, and its map key stays the same; only the
                // Attachment's trimmed key and value are replaced.
                if (it.id != id || key !in it.attachments) return@map it
                it.copy(
                    attachments = it.attachments + (key to Attachment(newKey.trim(), value)),
                )
            }
            persister.pushSnapshot()
        }
    }

    override fun removeTagAt(id: String, index: Int) {
        synchronized(state.lock) {
            state.version++
            state.state.groupsFlow.value = state.groups.value.map {
                // An out-of-range index leaves the item as it is.
                if (it.id != id || index !in it.tags.indices) return@map it
                val removedKey = it.tags[index]
                val newTags = it.tags.toMutableList().apply { removeAt(index) }
                it.copy(
                    tags = newTags,
                    attachments = if (KeyValidator.isValid(removedKey) && removedKey !in newTags) it.attachments - removedKey else it.attachments,
                    options = remapSteps(it.tags, it.options, newTags),
                )
            }
            persister.pushSnapshot()
        }
    }

    override fun moveTag(id: String, from: Int, to: Int) {
        synchronized(state.lock) {
            state.version++
            state.state.groupsFlow.value = state.groups.value.map {
                if (it.id != id) return@map it
                val newTags = it.tags.toMutableList()
                if (from in newTags.indices && to in newTags.indices) {
                    // The insert happens in the already shortened list: for tags [a, b, c] with
                    // from 0 and to 2, removing gives [b, c] and inserting gives [b, c, a].
                    newTags.add(to, newTags.removeAt(from))
                }
                it.copy(tags = newTags, options = remapSteps(it.tags, it.options, newTags))
            }
            persister.pushSnapshot()
        }
    }

    override fun setOption(id: String, position: Int, key: String, option: Option) {
        synchronized(state.lock) {
            state.version++
            val optKey = KeyBuilder.build(position, key)
            state.state.groupsFlow.value = state.groups.value.map {
                if (it.id == id) {
                    val o = it.options.toMutableMap()
                    // An option marked as removal deletes the entry stored under
                    // KeyBuilder.build(position, key) instead of storing it.
                    if (option.removal) o.remove(optKey) else o[optKey] = option
                    it.copy(options = o)
                } else it
            }
            persister.pushSnapshot()
        }
    }

    override fun setNote(id: String, name: String?) {
        synchronized(state.lock) {
            state.version++
            state.state.groupsFlow.value = state.groups.value.map { if (it.id == id) it.copy(note = name) else it }
            persister.pushSnapshot()
        }
    }

    override fun updateItem(id: String, title: String?, subtitle: String?) {
        synchronized(state.lock) {
            state.version++
            state.state.groupsFlow.value = state.groups.value.map {
                // Setting title to null also clears subtitle.
                if (it.id == id) it.copy(title = title, subtitle = if (title != null) subtitle else null) else it
            }
            persister.pushSnapshot()
        }
    }

    override fun replaceLinks(id: String, hrefs: List<String>) {
        synchronized(state.lock) {
            state.version++
            val oldHrefs = state.groups.value.firstOrNull { it.id == id }?.links ?: emptyList()
            // These are the old hrefs that are missing from the new list.
            val removed = oldHrefs - hrefs.toSet()
            state.state.groupsFlow.value = state.groups.value.map { if (it.id == id) it.copy(links = hrefs) else it }
            // collectNames is called after the new item list has been written, and both flows are
            // updated under the lock before the snapshot.
            state.state.linksFlow.value = ListMerger.merge(state.links.value, removed, state.collectNames())
            persister.pushSnapshot()
        }
    }

    override fun setExcluded(id: String, names: Set<String>) {
        synchronized(state.lock) {
            state.version++
            state.state.groupsFlow.value = state.groups.value.map {
                // The whole excluded set is replaced, not merged.
                if (it.id == id) it.copy(excluded = names) else it
            }
            persister.pushSnapshot()
        }
    }

    private fun hasDuplicate(group: String?, name: String): Boolean {
        return ItemLookup.findUnique(state.groups.value, group, name) != null
    }
}
