/*
 * Saves a new passkey with the busy flag set and shows any failure as plain text.
 */
package im.moria.app.feature.settings

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.core.PasskeyInfo
import im.moria.app.core.plainError

/** Saves a new passkey and shows any failure; the list reloads after either outcome. */
@Suppress("SwallowedException", "TooGenericExceptionCaught")
internal suspend fun savePasskeyAndReload(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    core: MoriaCore,
    list: MutableState<List<PasskeyInfo>?>,
) {
    busy.value = true
    error.value = null
    runCatching { core.savePasskey() }.onFailure { e ->
        error.value = e.plainError()
    }
    // A failed save does not stop the reload, so the list shows whatever the core now holds.
    passkeysReload(core, list)
    // Busy stays set until the reload returns.
    busy.value = false
}
