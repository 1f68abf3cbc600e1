/*
 * Declares capturing a device's settings, applying a profile, restoring captured settings and
 * resetting to defaults, each step returning a list of strings.
 */
package app.items

import ge.devtool.app.model.ConnectedDevice

interface IDeviceConfigurator {
    suspend fun captureSettings(device: ConnectedDevice): DeviceSettings
    suspend fun applyProfile(device: ConnectedDevice, profile: AppItem): List<String>
    suspend fun restoreOriginal(settings: DeviceSettings, profile: AppItem): List<String>
    suspend fun resetToDefaults(device: ConnectedDevice): List<String>
}
