/*
 * Edits a per-module folder tree held in the shared project state. Each public method takes the
 * state lock, bumps the version and, when it changes something, writes a new list into the mutable
 * flows before calling coordinator.pushSnapshot() while still holding the lock. Folders belong to
 * a module through kind and nest through parentId, where null means top level. Removal also
 * rewrites the item list so that items from deleted folders move up a level.
 */
package app.items

import java.util.UUID

class FolderTreeEditor(
    private val state: ProjectState,
    private val coordinator: Coordinator,
) : ProcessApi {

    override fun addFolder(name: String, module: String, parentId: String?): Filter = synchronized(state.lock) {
        state.version++
        with(state.state) {
            val folders = state.folders.value
            // A non-null parent must already exist in the same module, or the call throws before
            // any flow is written.
            if (parentId != null && folders.none { it.id == parentId && it.kind == module }) {
                throw IllegalArgumentException("Parent folder $parentId is not in module $module")
            }
            // A new folder goes after its siblings: if the siblings have sort values 0 and 2, it
            // gets 3; with no siblings, the -1 default gives 0.
            val sibMax = folders.filter { it.kind == module && it.parentId == parentId }.maxOfOrNull { it.sort } ?: -1
            val folder = Filter(
                id = UUID.randomUUID().toString(),
                kind = module,
                parentId = parentId,
                name = name.trim(),
                sort = sibMax + 1,
            )
            foldersFlow.value = folders + folder
            coordinator.pushSnapshot()
            folder
        }
    }

    override fun renameFolder(folderId: String, newName: String) {
        synchronized(state.lock) {
            state.version++
            with(state.state) {
                val trimmed = newName.trim()
                if (trimmed.isEmpty()) return
                val folders = state.folders.value
                // Returns without pushing a snapshot when the id is unknown or the folder already
                // has the trimmed name.
                if (folders.none { it.id == folderId && it.name != trimmed }) return
                foldersFlow.value = folders.map { if (it.id == folderId) it.copy(name = trimmed) else it }
                coordinator.pushSnapshot()
            }
        }
    }

    override fun removeFolder(folderId: String) {
        synchronized(state.lock) {
            state.version++
            with(state.state) {
                val folders = state.folders.value
                val root = folders.firstOrNull { it.id == folderId } ?: return
                val parent = root.parentId
                // The set holds the folder and all of its descendants, so the whole subtree is
                // dropped in one filter.
                val folderIds = collectDescendantIds(folders, folderId) + folderId
                foldersFlow.value = folders.filter { it.id !in folderIds }

                // Items outside the removed folders, indexed by name and by (module, folder)
                val remaining = state.items.value.filter { it.group !in folderIds }
                val nameIdx = TextIndex(remaining, { it.name }, { it.kind to it.group })
                itemsFlow.value = state.items.value.map { flow ->
                    if (flow.group in folderIds) {
                        // Moved items land in the removed root's parent, which is null for a
                        // top-level root. The name returned by the index replaces their own, keyed
                        // by the item's module and that new folder.
                        val finalName = nameIdx.matchAndAdd(flow, flow.kind to parent)
                        flow.copy(group = parent, name = finalName)
                    } else {
                        flow
                    }
                }
                coordinator.pushSnapshot()
            }
        }
    }

    /**
     * Walks down from rootId, matching children by parentId only, whatever their kind. rootId is
     * in the result only if a cycle leads back to it. The add check stops any id from being queued
     * twice, so a cycle cannot loop forever.
     */
    private fun collectDescendantIds(all: List<Filter>, rootId: String): Set<String> {
        val byParent = all.groupBy { it.parentId }
        val out = HashSet<String>()
        val queue = ArrayDeque<String>()
        queue.add(rootId)
        while (queue.isNotEmpty()) {
            val pid = queue.removeLast()
            for (child in byParent[pid].orEmpty()) {
                if (out.add(child.id)) queue.add(child.id)
            }
        }
        return out
    }
}
