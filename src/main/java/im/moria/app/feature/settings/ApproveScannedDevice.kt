/*
 * Approves the scanned device link, storing "added" or "invalid"; scanned must be non-null, or !!
 * throws.
 */
package im.moria.app.feature.settings

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore

internal suspend fun approveScannedDevice(core: MoriaCore, scanned: MutableState<String?>, state: MutableState<String>) {
    state.value = if (core.approveDeviceLink(scanned.value!!)) "added" else "invalid"
}
