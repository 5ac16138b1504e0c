/*
 * Creates an account from the entered name and handle, then either runs onDone or stores a
 * readable error message.
 */
package im.moria.app.feature.onboarding

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError

internal suspend fun submitAccount(
    busy: MutableState<Boolean>, core: MoriaCore, name: MutableState<String>,
    handle: MutableState<String>, onDone: () -> Unit, failure: MutableState<String?>,
) {
    busy.value = true
    // Exceptions are captured here rather than thrown, so busy is reset below even when creation
    // fails.
    val result = runCatching { core.createAccount(name.value, handle.value) }
    busy.value = false
    result
        .onSuccess { onDone() }
        .onFailure { failure.value = plainError(it) }
}
