package app.items

/**
 * Works out which previously recorded symbols can be removed: those that are
 * still present unchanged and that no kept symbol refers to any more.
 */
object UnusedSymbolFinder {

    /**
     * The stages run in this order because each one tests against what the previous stages keep.
     * Definitions use the kept references, members use both, and containers use the members.
     */
    fun findUnused(
        old: MoveSet,
        containers: List<Container>,
        members: List<Member>,
        definitions: List<Definition>,
        references: List<Reference>,
    ): AddedRemoval {
        // References that no other reference points at.
        val removableReferences = unchangedNames(old.references, references) { it.key }
            .filterTo(HashSet()) { name ->
                SymbolUsages.usersOf(setOf(name), references.filter { it.key != name }).isEmpty()
            }
        val keptReferences = references.filter { it.key !in removableReferences }

        // Definitions that no kept reference uses.
        val removableDefinitions = unchangedNames(old.definitions, definitions) { it.key }
            .filterTo(HashSet()) { SymbolUsages.usersOf(setOf(it), keptReferences).isEmpty() }
        val keptDefinitions = definitions.filter { it.key !in removableDefinitions }

        // Members that neither a kept definition nor a kept reference uses.
        val removableMembers = unchangedNames(old.members, members) { it.key }
            .filterTo(HashSet()) { SymbolUsages.usersOf(setOf(it), keptDefinitions, keptReferences).isEmpty() }

        val removableContainers = pruneStillReferenced(
            unchangedNames(old.containers, containers) { it.key },
            containers,
            members,
            removableMembers,
        )

        // Recorded symbols that still exist by name.
        val existingCount = listOf(
            old.containers.count { recorded -> containers.any { it.key == recorded.key } },
            old.members.count { recorded -> members.any { it.key == recorded.key } },
            old.definitions.count { recorded -> definitions.any { it.key == recorded.key } },
            old.references.count { recorded -> references.any { it.key == recorded.key } },
        ).sum()
        val removedCount = removableContainers.size + removableMembers.size +
            removableDefinitions.size + removableReferences.size

        // The last value is the symbols left afterwards. For example, 5 still exist and 2 are
        // removable, which leaves 3.
        return AddedRemoval(
            removableContainers,
            removableMembers,
            removableDefinitions,
            removableReferences,
            existingCount - removedCount,
        )
    }

    /** Names of the previous entries whose current entry under the same name is equal to them. */
    private fun <T> unchangedNames(previous: List<T>, current: List<T>, key: (T) -> String): Set<String> {
        // associateBy keeps the last entry when names repeat.
        val currentByKey = current.associateBy(key)
        // Equality is by ==, so an entry that changed under the same name is never removable.
        return previous.filter { currentByKey[key(it)] == it }.mapTo(HashSet()) { key(it) }
    }

    /**
     * Drops candidates that a kept member or a kept container still points at,
     * repeating until nothing more changes.
     */
    private fun pruneStillReferenced(
        candidates: Set<String>,
        containers: List<Container>,
        members: List<Member>,
        removableMembers: Set<String>,
    ): Set<String> {
        val remaining = candidates.toHashSet()
        var changed = true
        // Dropping one container can make its parent needed, so the loop repeats until no pass
        // removes anything.
        while (changed) {
            changed = remaining.removeAll { name ->
                members.any { it.folderId == name && it.key !in removableMembers } ||
                    containers.any { it.parentId == name && it.key !in remaining }
            }
        }
        return remaining
    }
}
