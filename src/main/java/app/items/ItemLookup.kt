/*
 * Compares names case-insensitively after trimming, and uses that comparison to find name clashes
 * and to build fresh names.
 */
package app.items

/** Name rules shared by the stores: names match ignoring case and surrounding spaces. */
object ItemLookup {
    /**
     * For example, "  Foo " matches "foo".
     */
    fun matches(a: String, b: String): Boolean = a.trim().equals(b.trim(), ignoreCase = true)

    /** [name] when free, else the first free of `"<name> 2"`, `"<name> 3"`, … */
    fun uniqueName(name: String, isTaken: (String) -> Boolean): String {
        // Numbering starts at 2, so when "Flow" and "Flow 2" are taken the result is "Flow 3";
        // isTaken alone decides what counts as taken.
        if (!isTaken(name)) return name
        // The search has no end, so isTaken must at some point return false.
        return generateSequence(2) { it + 1 }.map { "$name $it" }.first { !isTaken(it) }
    }

    /** The first other item in ([kind], [group]) whose name matches [name]. */
    fun findConflict(
        items: List<FlowDefinition>,
        kind: String?,
        group: String?,
        name: String,
        excludeId: String? = null,
    ): FlowDefinition? = items.firstOrNull {
        // Owners and folders must be exactly equal, with null equal only to null; excludeId lets a
        // row that is being renamed skip itself.
        it.id != excludeId && it.kind == kind && it.group == group && matches(it.name, name)
    }

    /** The first other entry in ([projectId], [folderId]) whose name matches [name]. */
    @JvmName("findUnitConflict")
    fun findConflict(
        units: List<FieldDecl>,
        projectId: String?,
        folderId: String?,
        name: String,
        excludeId: String? = null,
    ): FieldDecl? = units.firstOrNull {
        // Same rule as for items, applied to entries by projectId and folderId.
        it.id != excludeId && it.projectId == projectId && it.folderId == folderId && matches(it.name, name)
    }

    /** The first other album of [group] whose name matches [name]. */
    fun findUnique(items: List<Album>, group: String?, name: String, excludeId: String? = null): Album? =
        items.firstOrNull { it.id != excludeId && it.group == group && matches(it.name, name) }
}
