package ge.devtool.app.model

/** A device or simulator, by its adb serial or simulator UDID. */
data class ConnectedDevice(val serial: String, val platform: DevicePlatform)
