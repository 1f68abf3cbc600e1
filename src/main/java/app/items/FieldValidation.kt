/*
 * Checks a name and returns either Valid or an Invalid that carries a reason.
 */
package app.items

object FieldValidation {
    sealed interface Result
    object Valid : Result
    class Invalid(private val reason: String) : Result {
        fun reason(): String = reason
    }

    /** Invalid when the name is blank or, when [strict], holds anything but letters, digits, `_`, `-` and `.`. */
    fun validate(name: String, label: String, kind: String, strict: Boolean = false): Result = when {
        // Whitespace-only names such as "  " count as blank, and this check runs before the strict
        // one.
        name.isBlank() -> Invalid("has no name")
        // With strict set, "my-flow.v2" passes but "my flow" fails on the space.
        strict && !name.all { it.isLetterOrDigit() || it in "_-." } -> Invalid("may hold only letters, digits, _, - and .")
        else -> Valid
    }
}
