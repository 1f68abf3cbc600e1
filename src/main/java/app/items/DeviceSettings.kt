package app.items

import ge.devtool.app.model.DevicePlatform

/** A device's settings as captured before a profile is applied; null where not captured. */
data class DeviceSettings(
    val platform: DevicePlatform,
    val serial: String,
    val fontScale: Float? = null,
    val displayDensity: Int? = null,
    val darkMode: Boolean? = null,
    val animationScale: Float? = null,
    val batteryLevel: Int? = null,
    val networkSpeed: Boolean? = null,
    val dontKeepActivities: Boolean? = null,
    val wifiEnabled: Boolean? = null,
    val mobileDataEnabled: Boolean? = null,
    val locale: String? = null,
    val appearance: String? = null,
)
