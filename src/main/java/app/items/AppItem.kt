/*
 * Serializable device profile in which only the non-null settings are applied. settingCount counts
 * those non-null settings, and builtIns supplies the fixed starter profiles.
 */
package app.items

import kotlinx.serialization.Serializable

/** A device profile: the settings it applies, null where it leaves a setting alone. */
@Serializable
data class AppItem(
    val id: String,
    val name: String,
    val icon: String = "",
    val fontScale: Float? = null,
    val displayDensity: Int? = null,
    val darkMode: Boolean? = null,
    val animationScale: Float? = null,
    val batteryLevel: Int? = null,
    val networkCondition: NetworkCondition? = null,
    val dontKeepActivities: Boolean? = null,
    val locale: String? = null,
) {
    /** How many settings the profile sets. */
    val settingCount: Int
        get() = listOfNotNull(
            fontScale, displayDensity, darkMode, animationScale, batteryLevel,
            networkCondition, dontKeepActivities, locale,
        ).size

    companion object {
        /**
         * Builds a new list on every call. For example, large-text sets fontScale and
         * displayDensity, so its settingCount is 2, while each of the other profiles sets one
         * setting and counts 1.
         */
        fun builtIns(): List<AppItem> = listOf(
            AppItem("large-text", "Large text", "🔠", fontScale = 1.3f, displayDensity = 480),
            AppItem("dark-mode", "Dark mode", "🌙", darkMode = true),
            AppItem("offline", "Offline", "✈️", networkCondition = NetworkCondition.OFFLINE),
            AppItem("slow-3g", "Slow 3G", "🐢", networkCondition = NetworkCondition.SLOW_3G),
            AppItem("low-battery", "Low battery", "🪫", batteryLevel = 5),
        )
    }
}
