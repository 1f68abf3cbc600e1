package app.items

/**
 * A unit key is its 0-based position plus its name ([KeyBuilder.withPrefix]). Each value moves to the
 * key of the first position in [newStepNames] that has the same name and that no moved value has
 * claimed yet; values whose name is gone are dropped.
 */
fun remapStepsWithPrefix(
    oldStepNames: List<String>,
    stepValues: Map<String, Option>,
    newStepNames: List<String>,
): Map<String, Option> {
    // An empty map comes back as is, whatever the name lists hold.
    if (stepValues.isEmpty()) return stepValues
    val remapped = mutableMapOf<String, Option>()
    oldStepNames.forEachIndexed { oldIndex, name ->
        val value = stepValues[KeyBuilder.withPrefix(oldIndex, name)] ?: return@forEachIndexed
        // Positions already taken in the new list, read back from keys written so far. Old
        // ["a","b","a"] into new ["a","a"] puts the first "a" at 0 and the second at 1, and drops
        // "b".
        val usedIndices = remapped.keys
            .mapNotNull { it.removePrefix("step_").substringBefore('_').toIntOrNull() }
            .toSet()
        val newIndex = newStepNames.withIndex()
            .firstOrNull { (index, candidate) -> candidate == name && index !in usedIndices }
            ?.index ?: return@forEachIndexed
        remapped[KeyBuilder.withPrefix(newIndex, name)] = value
    }
    return remapped
}

/** The same as [remapStepsWithPrefix] for keys built by [KeyBuilder.build]. */
fun remapSteps(
    oldStepNames: List<String>,
    stepValues: Map<String, Option>,
    newStepNames: List<String>,
): Map<String, Option> {
    if (stepValues.isEmpty()) return stepValues
    val remapped = mutableMapOf<String, Option>()
    oldStepNames.forEachIndexed { oldIndex, name ->
        val value = stepValues[KeyBuilder.build(oldIndex, name)] ?: return@forEachIndexed
        // The same claim check, for keys without the "step_" prefix.
        val usedIndices = remapped.keys.mapNotNull { it.substringBefore('_').toIntOrNull() }.toSet()
        val newIndex = newStepNames.withIndex()
            .firstOrNull { (index, candidate) -> candidate == name && index !in usedIndices }
            ?.index ?: return@forEachIndexed
        remapped[KeyBuilder.build(newIndex, name)] = value
    }
    return remapped
}
