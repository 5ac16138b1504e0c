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
    list: MutableState<List<PasskeyInfo>?>,
) {
    // runCatching discards any failure from the removal; the dialog closes and the list is
    // reloaded either way.
    runCatching { core.removePasskey(passkey.credentialId) }
    removing.value = null
    passkeysReload(core, list)
}
