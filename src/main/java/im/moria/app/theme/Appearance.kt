/*
 * The appearance the user picked on this device: light, dark or the system's, and whether the
 * device's own colours replace the neutral surfaces. Both are Compose state, so MoriaTheme follows
 * a change at once, and both are kept in DeviceSettings.
 */
package im.moria.app.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import im.moria.app.DeviceSettings

enum class ThemeMode(val label: String) {
    System("System"),
    Light("Light"),
    Dark("Dark"),
}

object Appearance {
    private const val MODE = "appearance.mode"
    private const val DEVICE_COLORS = "appearance.deviceColors"

    // An unknown stored name falls back to following the system.
    var mode: ThemeMode by mutableStateOf(ThemeMode.entries.firstOrNull { it.name == DeviceSettings.get(MODE) } ?: ThemeMode.System)
        private set

    var deviceColors: Boolean by mutableStateOf(DeviceSettings.get(DEVICE_COLORS) == "on")
        private set

    fun chooseMode(m: ThemeMode) {
        mode = m
        DeviceSettings.put(MODE, m.name)
    }

    fun chooseDeviceColors(on: Boolean) {
        deviceColors = on
        DeviceSettings.put(DEVICE_COLORS, if (on) "on" else "off")
    }
}
