package im.moria.app.feature.settings

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError

/**
 * Saves a passkey as one step of a flow and calls onDone only if the save succeeds and the core
 * then lists at least one passkey.
 */
internal suspend fun savePasskeyAndContinue(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    core: MoriaCore,
    onDone: () -> Unit,
) {
    busy.value = true
    error.value = null
    val result = runCatching { core.savePasskey() }
    if (result.isSuccess) {
        busy.value = false
        if (core.passkeys().isNotEmpty()) onDone()
    }
    // On failure, busy clears and the error shows as plain text, and onDone is never called.
    result.exceptionOrNull()?.let { e ->
        busy.value = false
        error.value = e.plainError()
    }
}
