/*
 * Deletes a conversation through the core, raising a busy flag around the call, then either leaves
 * the chat's detail screens or publishes the error text.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.nav.Navigator

/** Deletes the conversation, for every member when [everyone] is set. On success
 * the detail screens are popped off the backstack; otherwise the error is shown
 * through [failure]. [busy] is set while the call runs. */
suspend fun deleteConversation(
    core: MoriaCore,
    conversationId: String,
    everyone: Boolean,
    nav: Navigator,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
) {
    busy.value = true
    val err = core.deleteConversation(conversationId, everyone)
    busy.value = false
    // A null result means success, and any other value is the message shown.
    if (err == null) {
        // Leave the detail screens of the deleted chat.
        while (nav.canPop && nav.current.isDetail) nav.pop()
    } else {
        // On failure the navigation stack is left untouched.
        failure.value = err
    }
}
