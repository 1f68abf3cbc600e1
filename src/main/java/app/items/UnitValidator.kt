package app.items

/**
 * Checks unit names against the declared units, using [FieldValidation.validate].
 */
object UnitValidator {

    /** Why [name] fails validation against its declared unit, or null when it passes. */
    fun unitProblem(units: List<FieldDecl>, name: String): String? {
        val unit = units.firstOrNull { it.name == name } ?: return "no unit $name"
        // Only an Invalid result produces a message. Any other result counts as passing.
        return (FieldValidation.validate(unit.name, unit.label, unit.kind, strict = true) as? FieldValidation.Invalid)
            ?.let { failure ->
                "${unit.label} ${failure.reason()}"
            }
    }

    /** The first problem with [names] (a name listed twice, or a unit that fails), or null when there is none. */
    fun validateUnits(units: List<FieldDecl>, names: List<String>): String? {
        // Duplicates are reported before any unit is checked.
        names.groupingBy { it }.eachCount().entries.firstOrNull { it.value > 1 }?.let { duplicate ->
            return "${duplicate.key} is listed twice"
        }
        for (name in names) {
            // Stops at the first failing name.
            unitProblem(units, name)?.let { return it }
        }
        return null
    }
}
