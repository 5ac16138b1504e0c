/*
 * Creates a project from the entered name and emoji, then either runs onDone or stores a readable
 * error message.
 */
package im.moria.app.feature.onboarding

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError

internal suspend fun submitProject(
    busy: MutableState<Boolean>, core: MoriaCore, name: MutableState<String>,
    emoji: MutableState<String>, onDone: () -> Unit, failure: MutableState<String?>,
) {
    busy.value = true
    // Exceptions are captured rather than thrown, so busy is reset below whether or not creation
    // succeeds.
    val result = runCatching { core.createProject(name.value, emoji.value) }
    busy.value = false
    result
        .onSuccess { onDone() }
        .onFailure { failure.value = plainError(it) }
}
