/*
 * Platforms a connected device can run: Android or iOS.
 */
package ge.devtool.app.model

enum class DevicePlatform { ANDROID, IOS }
