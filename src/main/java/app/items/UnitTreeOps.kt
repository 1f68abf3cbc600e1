package app.items

import java.util.UUID

/**
 * Pure operations on a [UnitTree]: moving and cloning package subtrees and copying flows.
 * A refusal returns null instead of a changed tree.
 */
object UnitTreeOps {

    // Names are compared through ItemLookup rather than by plain equality.
    private fun hasName(existing: Collection<String>, name: String) =
        existing.any { ItemLookup.matches(it, name) }

    /**
     * [naturalName] if no name in [existing] matches it, else a free name that
     * [ItemLookup] derives from `"<name> Copy"`.
     */
    fun uniqueName(naturalName: String, existing: Collection<String>): String {
        // A name that is already free is returned unchanged, with no suffix.
        if (!hasName(existing, naturalName)) return naturalName
        return ItemLookup.uniqueName("$naturalName Copy") { hasName(existing, it) }
    }

    /** A fresh random id. */
    private fun randomId(): String = UUID.randomUUID().toString()

    /**
     * Move the subtree rooted at [packageId] under [newParentId] in [newParentTreePath].
     *
     * Ids and names are kept. The root takes the next free order among its new siblings,
     * and every package of the subtree, together with its flows, takes the new tree path.
     * Returns null if the package is missing, or the parent is missing or inside the subtree.
     */
    fun relocateUnit(
        unit: UnitTree,
        packageId: String,
        newParentTreePath: String,
        newParentId: String?,
        updatedAt: Long
    ): UnitTree? {
        unit.packages.firstOrNull { it.id == packageId } ?: return null
        val movedIds = collectSubtreeNames(unit.packages, packageId)

        // A package cannot become its own ancestor, and the parent must exist.
        if (newParentId != null &&
            (newParentId in movedIds || !hasPackage(unit, newParentId, newParentTreePath))
        ) return null

        // The moved package is left out, so moving it within its own parent still places it after
        // its other siblings. With sibling orders 0 and 2 it gets 3; with no siblings it gets 0.
        val siblings = unit.packages
            .filter { it.projectId == newParentTreePath && it.parentId == newParentId && it.id != packageId }

        val newPackages = unit.packages
            .map { comp ->
                when {
                    comp.id == packageId ->
                        comp.copy(
                            projectId = newParentTreePath,
                            parentId = newParentId,
                            order = (siblings.maxOfOrNull { it.order } ?: -1) + 1,
                            updatedAt = updatedAt
                        )
                    // Descendants keep parentId and order because their parents move with them;
                    // only the tree path changes.
                    comp.id in movedIds -> comp.copy(projectId = newParentTreePath, updatedAt = updatedAt)
                    else -> comp
                }
            }

        val newFlows = unit.flows
            .map { flow ->
                if (flow.folderId in movedIds) flow.copy(projectId = newParentTreePath, updatedAt = updatedAt) else flow
            }

        return UnitTree(packages = newPackages, flows = newFlows)
    }

    /**
     * Copy the subtree rooted at [packageId] under [newParentId] in [newParentTreePath].
     *
     * Every copied package and flow gets a fresh id. The root copy gets a name unique among
     * its new siblings and the next free order; the other packages keep their names and order.
     * Flows of the subtree's packages are copied onto the matching package copies.
     * Returns null if the package or the parent is missing.
     */
    fun cloneSubtree(
        unit: UnitTree,
        packageId: String,
        newParentTreePath: String,
        newParentId: String?,
        updatedAt: Long
    ): UnitTree? {
        val root = unit.packages.firstOrNull { it.id == packageId } ?: return null
        // The parent may lie inside the subtree here, because the copies get new ids and no cycle
        // forms.
        if (newParentId != null && !hasPackage(unit, newParentId, newParentTreePath)) return null

        val subtreeIds = collectSubtreeNames(unit.packages, packageId)
        // Every new id is assigned before any package is copied, so a child's parent link resolves
        // whatever order the packages are listed in.
        val idMap = LinkedHashMap<String, String>()
        subtreeIds.forEach { idMap[it] = randomId() }

        // The original root counts as a sibling when cloning into its own parent, so the copy
        // cannot take the same name.
        val siblings = unit.packages.filter { it.projectId == newParentTreePath && it.parentId == newParentId }

        val subtree = unit.packages.filter { it.id in subtreeIds }
        val newPackages = subtree
            .map { comp ->
                val isRoot = comp.id == packageId
                comp.copy(
                    id = idMap.getValue(comp.id),
                    projectId = newParentTreePath,
                    name = if (isRoot) uniqueName(root.name, siblings.map { it.name }) else comp.name,
                    // The root re-parents; every other link points at another copied package.
                    parentId = if (isRoot) newParentId else idMap[comp.parentId],
                    order = if (isRoot) (siblings.maxOfOrNull { it.order } ?: -1) + 1 else comp.order,
                    // Both timestamps take updatedAt.
                    createdAt = updatedAt,
                    updatedAt = updatedAt
                )
            }

        // Flows of packages inside the subtree are copied onto the matching package copies.
        val newFlows = unit.flows
            .filter { it.folderId in subtreeIds }
            .map { flow ->
                flow.copy(
                    id = randomId(),
                    projectId = newParentTreePath,
                    createdAt = updatedAt,
                    updatedAt = updatedAt,
                    folderId = idMap[flow.folderId]
                )
            }

        return UnitTree(packages = newPackages, flows = newFlows)
    }

    /** [packageId] plus the ids of all its descendants. */
    fun collectSubtreeNames(packages: List<Chapter>, packageId: String): Set<String> {
        val byParent = packages.groupBy { it.parentId }
        val ids = linkedSetOf<String>()
        val pending = ArrayDeque(listOf(packageId))
        while (pending.isNotEmpty()) {
            // A package already in ids is skipped, so a parentId cycle or a repeated entry cannot
            // loop forever. Children are found by parentId alone, whatever their projectId.
            val current = pending.removeLast()
            if (!ids.add(current)) continue
            for (child in byParent[current].orEmpty()) {
                pending.addLast(child.id)
            }
        }
        return ids
    }

    /**
     * Copy the flows with the ids in [masterIds] to [targetPackageId] in [targetTreePath].
     * Each copy gets a fresh id and a name unique among the flows already there; ids that
     * match no flow are skipped.
     */
    fun cloneFlows(
        unit: UnitTree,
        masterIds: List<String>,
        targetTreePath: String,
        targetPackageId: String?,
        updatedAt: Long
    ): List<FieldDecl> {
        // These are the flows already at the target. Sources come from anywhere in the unit.
        val sources = unit.flows.filter { it.projectId == targetTreePath && it.folderId == targetPackageId }
        val taken = sources.map { it.name }.toMutableList()

        // An id repeated in masterIds yields one copy per occurrence.
        return masterIds.mapNotNull { id ->
            val entry = unit.flows.firstOrNull { it.id == id } ?: return@mapNotNull null
            val name = uniqueName(entry.name, taken)
            // Each new name is added to the taken names, so two copies of the same flow get
            // different names.
            taken.add(name)
            entry.copy(
                id = randomId(),
                projectId = targetTreePath,
                name = name,
                createdAt = updatedAt,
                updatedAt = updatedAt,
                folderId = targetPackageId
            )
        }
    }

    /** Whether [unit] has a package with [packageId] in [treePath]. */
    private fun hasPackage(unit: UnitTree, packageId: String, treePath: String): Boolean =
        unit.packages.any { it.id == packageId && it.projectId == treePath }
}
