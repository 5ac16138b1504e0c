/*
 * Requests an invite link for the chosen role and picked entries, then stores either the new link
 * or a prefixed error message.
 */
package im.moria.app.feature.onboarding

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.Role

internal suspend fun submitInvite(
    failure: MutableState<String?>, core: MoriaCore, picked: List<String>,
    role: MutableState<Role>, link: MutableState<String?>,
) {
    // Cleared first so an earlier error doesn't stay on screen after a successful retry.
    failure.value = null
    runCatching { link.value = core.createInvite(role.value, picked) }
        .onFailure { failure.value = "Couldn't create the link. ${plainError(it)}" }
}
