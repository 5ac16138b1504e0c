/*
 * Deletes one passkey by its credential id and then refreshes the passkey list.
 */
package im.moria.app.feature.settings

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.core.PasskeyInfo

/** Removes the passkey, clears the pending removal and reloads the list. */
internal suspend fun removePasskeyAndReload(
    core: MoriaCore,
    passkey: PasskeyInfo,
    removing: MutableState<PasskeyInfo?>,
    list: MutableState<List<PasskeyInfo>>,
) {
    // If this throws, the pending removal stays set and the list is not reloaded, because nothing
    // here catches it.
    core.removePasskey(passkey.credentialId)
    removing.value = null
    passkeysReload(core, list)
}
