package app.items

import java.util.UUID
import kotlinx.coroutines.flow.update

/**
 * Entry (unit) and folder mutations of the project store. Every mutation runs under the
 * store lock, bumps the operation counter and notifies [notifier] when it changed anything.
 */
class ProjectUnitStore(
    private val state: ProjectState,
    private val notifier: Coordinator,
) : ScheduleApi {

    /**
    * Adds an entry under the folder [folderId], or at the project root if that folder isn't in
    * the project, and returns it. A clashing name is replaced by a unique variant.
    */
    override fun addEntry(projectId: String?, name: String, text: String, folderId: String?): FieldDecl = synchronized(state.lock) {
        state.version++
        val editor = state.state
        val now = System.currentTimeMillis()
        // The folder must belong to the same projectId, and a null projectId only matches folders
        // with a null projectId. Otherwise the entry goes to the root.
        val targetFolderId = folderId?.takeIf { id -> state.tabs.value.any { it.id == id && it.projectId == projectId } }
        val unit = FieldDecl(
            id = UUID.randomUUID().toString(),
            projectId = projectId,
            name = ItemLookup.uniqueName(name.trim()) { hasConflictingName(projectId, targetFolderId, it) },
            text = text,
            createdAt = now,
            updatedAt = now,
            folderId = targetFolderId,
        )
        editor.sessionsFlow.value = editor.sessionsFlow.value + unit
        notifier.pushSnapshot()
        unit
    }

    /**
    * Writes an entry's [text], stamping its updatedAt. The name is kept
    * unchanged when the given one would collide among siblings, and the return value
    * reports whether it was free to take. A missing entry counts as success.
    */
    override fun updateEntry(id: String, name: String, text: String): Boolean = synchronized(state.lock) {
        state.version++
        val editor = state.state
        val sessions = state.sessions.value
        // A missing entry returns true without persisting anything.
        val unit = sessions.firstOrNull { it.id == id } ?: return@synchronized true
        val trimmed = name.trim()
        // Keeping the current name never counts as blocked, even if a sibling already has that
        // name.
        val renameBlocked = trimmed != unit.name &&
            ItemLookup.findConflict(sessions, unit.projectId, unit.folderId, name, excludeId = id) != null
        val updated = unit.copy(
            name = if (renameBlocked) unit.name else trimmed,
            text = text,
            updatedAt = System.currentTimeMillis(),
        )
        editor.sessionsFlow.value = sessions.map { if (it.id == id) updated else it }
        notifier.pushSnapshot()
        !renameBlocked
    }

    /**
    * Replaces an entry's text with the result of [transform] applied to its current text.
    * Fails when the entry is gone or [transform] fails.
    */
    override fun renameEntry(id: String, transform: (String) -> Result<String>): Result<Unit> = synchronized(state.lock) {
        state.version++
        val editor = state.state
        // This failure is the result when the entry is missing, because the update lambda then
        // returns without assigning outcome.
        var outcome: Result<Unit> = Result.failure(IllegalStateException("The unit is no longer in the project."))
        editor.sessionsFlow.update { sessions ->
            val unit = sessions.firstOrNull { it.id == id } ?: return@update sessions
            transform(unit.text).fold(
                onSuccess = { newText ->
                    outcome = Result.success(Unit)
                    val now = System.currentTimeMillis()
                    sessions.map { if (it.id == id) it.copy(text = newText, updatedAt = now) else it }
                },
                onFailure = {
                    outcome = Result.failure(it)
                    sessions
                },
            )
        }
        // A failed transform leaves the list unchanged, so only success persists.
        if (outcome.isSuccess) notifier.pushSnapshot()
        outcome
    }

    override fun removeEntries(ids: List<String>): Unit = synchronized(state.lock) {
        state.version++
        val editor = state.state
        val removed = ids.toSet()
        // The version has already been bumped, so even an empty call counts as an operation.
        if (removed.isEmpty()) return
        editor.sessionsFlow.value = state.sessions.value.filterNot { it.id in removed }
        notifier.pushSnapshot()
    }

    override fun moveEntriesToFolder(ids: List<String>, folderId: String?): Unit = synchronized(state.lock) {
        state.version++
        val editor = state.state
        val moved = ids.toSet()
        if (moved.isEmpty()) return
        // A folderId that matches no chapter returns from the whole call, so nothing moves. A null
        // folderId means the root of each entry's own project.
        val target = folderId?.let { id -> state.tabs.value.firstOrNull { it.id == id } ?: return }
        val now = System.currentTimeMillis()
        var changed = false
        val view = conflictChecker()
        editor.sessionsFlow.value = state.sessions.value.map { unit ->
            if (!shouldMoveEntry(unit, moved, folderId, target)) return@map unit
            val destinationProjectId = target?.projectId ?: unit.projectId
            // When the destination name slot is taken, the entry stays where it is. If every entry
            // is refused, changed stays false and no snapshot is pushed.
            if (!view.addIfAbsent(unit, destinationProjectId to folderId)) return@map unit
            changed = true
            unit.copy(projectId = destinationProjectId, updatedAt = now, folderId = folderId)
        }
        if (changed) notifier.pushSnapshot()
    }

    // Does nothing when the target folder isn't in [projectId]; entries whose name would
    // clash at the target stay where they are.
    override fun moveEntries(ids: List<String>, projectId: String, folderId: String?): Unit = synchronized(state.lock) {
        state.version++
        val editor = state.state
        val moved = ids.toSet()
        if (moved.isEmpty()) return
        // The folder must belong to projectId itself, not just exist.
        if (folderId != null && state.tabs.value.none { it.id == folderId && it.projectId == projectId }) return
        val now = System.currentTimeMillis()
        var changed = false
        val view = conflictChecker()
        editor.sessionsFlow.value = state.sessions.value.map { unit ->
            if (unit.id !in moved || (unit.projectId == projectId && unit.folderId == folderId)) return@map unit
            if (!view.addIfAbsent(unit, projectId to folderId)) return@map unit
            changed = true
            unit.copy(projectId = projectId, updatedAt = now, folderId = folderId)
        }
        if (changed) notifier.pushSnapshot()
    }

    /**
    * Deletes a chapter, its descendant chapters, and their entries.
    */
    override fun removeFolder(id: String): Unit = synchronized(state.lock) {
        state.version++
        val editor = state.state
        val tabs = state.tabs.value
        if (tabs.none { it.id == id }) return
        val deletedIds = collectDescendantIds(tabs, id)
        editor.tabsFlow.value = tabs.filterNot { it.id in deletedIds }
        // Entries inside deleted chapters are deleted, not moved to the root.
        editor.sessionsFlow.value = state.sessions.value.filter { it.folderId !in deletedIds }
        notifier.pushSnapshot()
    }

    /**
    * Adds a chapter with [name] under [parentId] (or at the project root if null/unknown) as the
    * last of its siblings. Returns the new folder, or null when the name is blank or the project is gone.
    */
    override fun addFolder(projectId: String, name: String, parentId: String?): Chapter? = synchronized(state.lock) {
        state.version++
        val editor = state.state
        val trimmed = name.trim()
        if (trimmed.isEmpty() || state.projects.value.none { it.id == projectId }) return null
        val tabs = state.tabs.value
        val normalizedParentId = parentId?.takeIf { id -> tabs.any { it.id == id && it.projectId == projectId } }
        val now = System.currentTimeMillis()
        val folder = Chapter(
            id = UUID.randomUUID().toString(),
            projectId = projectId,
            name = trimmed,
            parentId = normalizedParentId,
            order = (tabs.filter { it.projectId == projectId && it.parentId == normalizedParentId }.maxOfOrNull { it.order } ?: -1) + 1,
            createdAt = now,
            updatedAt = now,
        )
        editor.tabsFlow.value = tabs + folder
        notifier.pushSnapshot()
        folder
    }

    /**
    * Renames a chapter, stamping its updatedAt. A blank name is ignored.
    */
    override fun renameFolder(id: String, name: String) {
        synchronized(state.lock) {
            state.version++
            val editor = state.state
            val trimmed = name.trim()
            if (trimmed.isEmpty()) return
            val now = System.currentTimeMillis()
            // An unknown id changes nothing but still pushes a snapshot.
            editor.tabsFlow.value = state.tabs.value.map { if (it.id == id) it.copy(name = trimmed, updatedAt = now) else it }
            notifier.pushSnapshot()
        }
    }

    /**
    * Deletes a chapter only when it would not lose anything: no child chapters and no entries.
    * The check and the deletion happen under the same lock. Returns whether it was deleted.
    */
    override fun deleteUnusedFolder(id: String): Boolean = synchronized(state.lock) {
        state.version++
        val editor = state.state
        val tabs = state.tabs.value
        // Deletion needs the chapter to exist, to have no child chapters and to hold no entries.
        // All three are checked under one lock, so nothing can be added in between.
        if (tabs.none { it.id == id }) return false
        if (tabs.any { it.parentId == id }) return false
        if (state.sessions.value.any { it.folderId == id }) return false
        editor.tabsFlow.value = tabs.filterNot { it.id == id }
        notifier.pushSnapshot()
        true
    }
    private fun collectDescendantIds(chapters: List<Chapter>, rootId: String): Set<String> {
        // Root chapters group under the null key, which the walk never reads because it starts
        // from a real id.
        val byParent = chapters.groupBy { it.parentId }
        val result = hashSetOf<String>()
        val stack = ArrayDeque<String>().apply { addLast(rootId) }
        while (stack.isNotEmpty()) {
            val id = stack.removeLast()
            // A chapter already collected is skipped, so the walk ends even if parent links form a
            // cycle.
            if (!result.add(id)) continue
            byParent[id].orEmpty().forEach { stack.addLast(it.id) }
        }
        return result
    }

    /**
    * Duplicates [unitIds] under [projectId]/[folderId] in one edit and returns the copies.
    * Returns an empty list when the project or the folder is gone.
    */
    override fun createEntries(unitIds: List<String>, projectId: String, folderId: String?): List<FieldDecl> = synchronized(state.lock) {
        state.version++
        val editor = state.state
        if (state.projects.value.none { it.id == projectId }) return emptyList()
        if (folderId != null && state.tabs.value.none { it.id == folderId && it.projectId == projectId }) return emptyList()
        // No copies means the lists stay as they are and no snapshot is pushed.
        val created = UnitTreeOps.cloneFlows(snapshot(), unitIds, projectId, folderId, System.currentTimeMillis())
        if (created.isEmpty()) return created
        editor.sessionsFlow.value = editor.sessionsFlow.value + created
        notifier.pushSnapshot()
        created
    }

    /**
    * Relocates [unitId] to [projectId]/[folderId] and replaces the folders and entries with
    * the resulting tree. Returns false when the project is gone or nothing was relocated.
    */
    override fun importFolder(unitId: String, projectId: String, folderId: String?): Boolean = synchronized(state.lock) {
        state.version++
        val editor = state.state
        if (state.projects.value.none { it.id == projectId }) return false
        val tree = UnitTreeOps.relocateUnit(snapshot(), unitId, projectId, folderId, System.currentTimeMillis()) ?: return false
        // Both lists are replaced wholesale, so the tree must hold every chapter and entry, not
        // just the relocated ones.
        editor.tabsFlow.value = tree.packages
        editor.sessionsFlow.value = tree.flows
        notifier.pushSnapshot()
        return true
    }

    /**
    * Copies the subtree of [unitId] under [projectId]/[folderId] and returns the copied top
    * folder. Null when the project is gone or nothing was copied.
    */
    override fun importEntry(unitId: String, projectId: String, folderId: String?): Chapter? = synchronized(state.lock) {
        state.version++
        val editor = state.state
        if (state.projects.value.none { it.id == projectId }) return null
        val tree = UnitTreeOps.cloneSubtree(snapshot(), unitId, projectId, folderId, System.currentTimeMillis()) ?: return null
        // Unlike importFolder, the cloned items are appended to the existing lists.
        editor.tabsFlow.value = editor.tabsFlow.value + tree.packages
        editor.sessionsFlow.value = editor.sessionsFlow.value + tree.flows
        notifier.pushSnapshot()
        // The copied top folder is the one attached directly under folderId in projectId. With a
        // null folderId this is a root chapter.
        tree.packages.firstOrNull { unit -> unit.parentId == folderId && unit.projectId == projectId }
    }

    private fun snapshot(): UnitTree = UnitTree(state.tabs.value, state.sessions.value)

    // Tracks entry names per (projectId, folderId) to refuse moves that would clash.
    private fun conflictChecker() = TextIndex(
        state.sessions.value,
        { it.name },
        { it.projectId to it.folderId },
    )

    private fun shouldMoveEntry(
        unit: FieldDecl,
        moved: Set<String>,
        folderId: String?,
        target: Chapter?,
    ): Boolean {
        if (unit.id !in moved) return false
        // Entries belonging to one project are never moved into a folder of another project here.
        // Only entries without a project can cross.
        if (target != null && unit.projectId != null && unit.projectId != target.projectId) return false
        // The second clause can only hold for an entry with a null projectId, because the check above
        // already rejects entries from another project. Such an entry is moved into the target's
        // project even when its folderId already matches.
        return unit.folderId != folderId || (target != null && unit.projectId != target.projectId)
    }

    private fun hasConflictingName(projectId: String?, folderId: String?, name: String): Boolean =
        ItemLookup.findConflict(state.sessions.value, projectId, folderId, name) != null
}
