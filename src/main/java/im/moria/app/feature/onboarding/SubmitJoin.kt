/*
 * Joins through an invite link with the entered name and handle, keeping busy set during the call,
 * then either continues or raises an error flag.
 */
package im.moria.app.feature.onboarding

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore

internal suspend fun submitJoin(
    core: MoriaCore, onJoined: () -> Unit, busy: MutableState<Boolean>,
    link: MutableState<String>, name: MutableState<String>,
    handle: MutableState<String>, error: MutableState<Boolean>,
) {
    busy.value = true
    val ok = core.joinWithInvite(link.value, name.value, handle.value)
    busy.value = false
    // A false result only sets the error flag, and onJoined is not called.
    if (ok) onJoined() else error.value = true
}
