/*
 * Copies flow definitions and albums into an app under fresh random UUIDs and names that don't
 * clash with the app's existing ones. Ids not found in all are skipped silently. Each new name
 * joins the used list, so copies made in one call also avoid clashing with each other.
 */
package app.items

import java.util.UUID

internal object StepCloner {
    fun cloneSteps(
        all: List<FlowDefinition>,
        pipelineUuids: List<String>,
        appId: String,
        groupId: String?,
    ): List<FlowDefinition> {
        val usedNames = all
            .filter { it.kind == appId }
            .mapTo(mutableListOf()) { it.name }
        // Copies go after the highest order in the target group; for example, orders 0 and 4 give
        // a base of 5, and an empty group gives 0.
        val baseOrder = all
            .filter { it.kind == appId && it.group == groupId }
            .maxOfOrNull { it.order }
            ?.plus(1) ?: 0
        // Order comes from the position after unknown ids are dropped, so the new orders stay
        // contiguous.
        return pipelineUuids
            .mapNotNull { uuid -> all.firstOrNull { it.id == uuid } }
            .mapIndexed { index, src ->
                val unique = UnitTreeOps.uniqueName(src.name, usedNames)
                usedNames.add(unique)
                src.copy(
                    id = UUID.randomUUID().toString(),
                    name = unique,
                    kind = appId,
                    group = groupId,
                    sourceId = null,
                    order = baseOrder + index,
                )
            }
    }

    fun cloneChains(
        all: List<Album>,
        chainUuids: List<String>,
        appId: String,
    ): List<Album> {
        val usedNames = all
            .filter { it.group == appId }
            .mapTo(mutableListOf()) { it.name }
        return chainUuids
            .mapNotNull { uuid -> all.firstOrNull { it.id == uuid } }
            .map { src ->
                val unique = UnitTreeOps.uniqueName(src.name, usedNames)
                usedNames.add(unique)
                src.copy(
                    id = UUID.randomUUID().toString(),
                    name = unique,
                    group = appId,
                )
            }
    }
}
