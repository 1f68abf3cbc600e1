/*
 * Edits the item list held by the project state: each public method runs inside store.mutate,
 * builds a new list from store.items.value and assigns it to store.state.itemsFlow. Items whose id
 * does not match pass through unchanged. Most methods then call persister.pushSnapshot(), even
 * when nothing matched. Name clashes are checked per kind and group through ItemLookup and a
 * TextIndex. Removing or moving a tag also recomputes the item's options through remapSteps.
 */
package app.items

import java.util.UUID

/**
 * Mutations of the item list and of each item's attachments, values and options.
 * Delegation: all state and persistence access goes through [store]/[persister].
 */
internal class ItemStore(
    private val store: ProjectState,
    private val persister: Coordinator,
) : DeviceApi {

    override fun addItem(name: String, kind: String?, group: String?): FlowDefinition =
        store.mutate {
            // A group is kept only if a folder with that id has the same kind; otherwise the item
            // is created ungrouped.
            val resolvedGroup = group?.takeIf { id -> store.folders.value.any { it.id == id && it.kind == kind } }
            // Order is 0 when ungrouped; otherwise it is one past the highest order in the group,
            // or 0 for an empty group because of the -1 fallback. Orders 0 and 3 give 4.
            val created = FlowDefinition(
                id = UUID.randomUUID().toString(),
                name = makeUniqueName(name.trim(), kind, group = resolvedGroup),
                kind = kind,
                group = resolvedGroup,
                order = if (resolvedGroup == null) 0 else (store.items.value.filter { it.group == resolvedGroup }.maxOfOrNull { it.order } ?: -1) + 1,
            )
            // The new item goes at the end of the list, and the same object is returned.
            store.state.itemsFlow.value += created
            persister.pushSnapshot()
            created
        }

    override fun addItems(names: List<String>, kind: String, group: String?): List<FlowDefinition> =
        store.mutate {
            // Unlike addItem, a group that does not match a folder of this kind aborts the call
            // with an empty list and no change.
            if (group != null && store.folders.value.none { it.id == group && it.kind == kind }) return@mutate emptyList()
            // When StepCloner.cloneSteps returns nothing, neither the list nor the snapshot is
            // touched.
            StepCloner.cloneSteps(store.items.value, names, kind, group).also { created ->
                if (created.isEmpty()) return@mutate created
                store.state.itemsFlow.value += created
                persister.pushSnapshot()
            }
        }

    override fun renameItem(id: String, name: String): Boolean = store.mutate {
        // An unknown id counts as success: it returns true without a snapshot.
        val item = store.items.value.find { it.id == id } ?: return@mutate true
        // The item's own id is passed so that it does not clash with itself. A clash returns false
        // and leaves the list untouched.
        if (ItemLookup.findConflict(store.items.value, item.kind, item.group, name, id) != null) return@mutate false
        // takeIf returns null only for the target, so the elvis branch copies just that item.
        store.state.itemsFlow.value = store.items.value.map { it.takeIf { item -> item.id != id } ?: it.copy(name = name.trim()) }
        persister.pushSnapshot()
        true
    }

    // Adds an inline attachment: its key joins the tags, its content the attachments.
    override fun addAttachment(id: String, title: String, body: String): String = store.mutate {
        // The random UUID makes every key distinct. If no item has this id, the key is still
        // returned but nothing stores it.
        val key = "inline::" + UUID.randomUUID()
        store.state.itemsFlow.value = store.items.value.map { item ->
            if (item.id != id) item else item.copy(
                tags = item.tags + key,
                attachments = item.attachments + (key to Attachment(title.trim(), body)),
            )
        }
        persister.pushSnapshot()
        key
    }

    /** Edits the body of an inline attachment, leaving its link intact. */
    override fun setAttachment(id: String, key: String, title: String, body: String) = store.mutate {
        // An unknown id or key leaves every item unchanged, but a snapshot is still pushed.
        store.state.itemsFlow.value = store.items.value.map { item ->
            if (item.id != id || !item.attachments.containsKey(key)) item
            else item.copy(attachments = item.attachments + (key to Attachment(title.trim(), body)))
        }
        persister.pushSnapshot()
    }

    override fun removeItem(id: String) = store.mutate {
        // All items with that id are dropped. An unknown id yields an equal list.
        store.state.itemsFlow.value = store.items.value.filterNot { it.id == id }
        persister.pushSnapshot()
    }

    override fun addTag(id: String, tag: String) = store.mutate {
        store.state.itemsFlow.value = store.items.value.map {
            // Tags form a list, so adding a tag that is already present gives a duplicate entry.
            if (it.id == id) it.copy(tags = it.tags + tag) else it
        }
        persister.pushSnapshot()
    }

    override fun setLabel(id: String, label: String?) = store.mutate {
        // Passing null stores null as the label.
        store.state.itemsFlow.value = store.items.value.map { it.takeIf { item -> item.id != id } ?: it.copy(label = label) }
        persister.pushSnapshot()
    }

    override fun setNote(id: String, note: String?) = store.mutate {
        store.state.itemsFlow.value = store.items.value.map { it.takeIf { item -> item.id != id } ?: it.copy(note = note) }
        persister.pushSnapshot()
    }

    override fun setLinks(id: String, links: List<String>) = store.mutate {
        // The removed links must be taken before the list is replaced. Old [a, b, c] with new [b]
        // gives {a, c}, which leave the unit list unless another list still uses them.
        val removedLinks = store.items.value.find { it.id == id }?.links.orEmpty() - links.toSet()
        store.state.itemsFlow.value = store.items.value.map { it.takeIf { item -> item.id != id } ?: it.copy(links = links) }
        // The names are collected after the item list is replaced, so the new links already count
        // as in use.
        store.state.linksFlow.value = ListMerger.merge(store.links.value, removedLinks, store.collectNames())
        persister.pushSnapshot()
    }

    override fun setExcluded(id: String, excluded: Set<String>) = store.mutate {
        // The excluded set is replaced whole, not merged.
        store.state.itemsFlow.value = store.items.value.map { it.takeIf { item -> item.id != id } ?: it.copy(excluded = excluded) }
        persister.pushSnapshot()
    }

    override fun removeTag(id: String, index: Int) = store.mutate {
        store.state.itemsFlow.value = store.items.value.map {
            // An index outside the tag list leaves the item unchanged, so getOrNull below never
            // yields null.
            if (it.id != id || index !in it.tags.indices) it else {
                val removed = it.tags.getOrNull(index)
                val tags = it.tags.toMutableList().also { list -> list.removeAt(index) }
                it.copy(
                    tags = tags,
                    attachments = if (removed != null && KeyValidator.isValid(removed)) it.attachments - removed else it.attachments,
                    options = remapSteps(it.tags, it.options, tags),
                )
            }
        }
        persister.pushSnapshot()
    }

    override fun moveTag(id: String, fromIndex: Int, toIndex: Int) = store.mutate {
        store.state.itemsFlow.value = store.items.value.map { item ->
            if (item.id != id) item else {
                val tags = item.tags.toMutableList().apply {
                    // Both indices are checked against the size before removal. With [a, b, c],
                    // moving 0 to 2 removes a and inserts it at the end, giving [b, c, a]. When an
                    // index is out of range, the tags stay put but a copy is still made.
                    if (fromIndex in indices && toIndex in indices) add(toIndex, removeAt(fromIndex))
                }
                item.copy(
                    tags = tags,
                    options = remapSteps(item.tags, item.options, tags),
                )
            }
        }
        persister.pushSnapshot()
    }

    override fun setOption(id: String, slot: Int, tag: String, option: Option) = store.mutate {
        // The option map is keyed by slot and tag together, so the same tag can hold different
        // options in different slots.
        val key = KeyBuilder.build(slot, tag)
        store.state.itemsFlow.value = store.items.value.map { item ->
            if (item.id != id) item else item.copy(
                options = item.options.toMutableMap().also { options ->
                    if (option.removal) options.remove(key) else options[key] = option
                },
            )
        }
        persister.pushSnapshot()
    }

    override fun setReference(id: String, key: String?, value: String?) = store.mutate {
        store.state.itemsFlow.value = store.items.value.map { item ->
            if (item.id != id) item else item.copy(refKey = key, refValue = value.takeIf { key != null })
        }
        persister.pushSnapshot()
    }

    /** Moves items to a kind and a group, after those already there. */
    override fun groupItems(ids: Collection<String>, kind: String, group: String?) = store.mutate {
        // Duplicate ids collapse, so each item is moved at most once.
        val idSet = ids.toHashSet()
        if (idSet.isEmpty()) return@mutate
        // A group that does not match a folder of this kind falls back to ungrouped rather than
        // aborting.
        val safeGroup = group?.takeIf { id -> store.folders.value.any { it.id == id && it.kind == kind } }
        // Numbering starts after the target's last item, listed ones already there included (they
        // stay). Orders 0 and 2 give 3, 4, and so on.
        var next = store.items.value.filter {
            it.kind == kind && it.group == safeGroup
        }.maxOfOrNull { it.order }?.plus(1) ?: 0
        val movedNames = nameScopes()
        var changed = false
        // Items already in the target kind and group are returned as they are and keep their
        // order.
        store.state.itemsFlow.value = store.items.value.map { item ->
            if (item.id !in idSet || (item.kind == kind && item.group == safeGroup)) return@map item
            // An item whose addIfAbsent call returns false is left where it is.
            if (!movedNames.addIfAbsent(item, kind to safeGroup)) return@map item
            changed = true
            item.copy(kind = kind, group = safeGroup, order = next++)
        }
        // The snapshot is pushed only if at least one item actually moved.
        if (changed) persister.pushSnapshot()
    }

    /** Moves items to another folder (group), without changing their kind. */
    override fun reparentItems(ids: Collection<String>, group: String?) = store.mutate {
        if (ids.isEmpty()) return@mutate
        // A group id with no folder aborts the whole call. A null group means no target, so the
        // kind is null.
        val target = group?.let { id -> store.folders.value.firstOrNull { it.id == id } ?: return@mutate }
        val kind = target?.kind
        val items = store.items.value
        // With a group, only ids of items whose kind matches the folder's kind are kept. With
        // null, every id is accepted, even ids of no item.
        val moved = ids.filterTo(HashSet()) { id -> group == null || items.any { it.id == id && it.kind == kind } }
        if (moved.isEmpty()) return@mutate
        // Orders come from the rest of the target group, ignoring kind. Remaining orders 1 and 5
        // give 6, 7 to the moved items, including any already in the group.
        var next = items.filter { it.group == group && it.id !in moved }.maxOfOrNull { it.order }?.plus(1) ?: 0
        val movedNames = nameScopes()
        store.state.itemsFlow.value = items.map { item ->
            if (item.id !in moved || !movedNames.addIfAbsent(item, item.kind to group)) return@map item
            item.copy(group = group, order = next++)
        }
        // The snapshot is pushed even when addIfAbsent rejected every moved item.
        persister.pushSnapshot()
    }

    /**
     * The predicate tells ItemLookup.uniqueName whether a candidate clashes within the same kind
     * and group.
     */
    private fun makeUniqueName(base: String, kind: String?, group: String?): String =
        ItemLookup.uniqueName(base) { name -> ItemLookup.findConflict(store.items.value, kind, group, name) != null }

    // Names already taken per (kind, group), to avoid duplicates when moving.
    private fun nameScopes(): TextIndex<FlowDefinition> =
        TextIndex(store.items.value, { it.name }, { it.kind to it.group })

}
