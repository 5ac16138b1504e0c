/*
 * Removes a chat member, with busy and failure states tracking the core call.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore

/** Removes member [id] from the chat [conversationId]. [busy] is set while the
 * call runs, and [failure] receives the call's result (null on success). */
suspend fun removeFromChat(core: MoriaCore, conversationId: String, id: String, busy: MutableState<Boolean>, failure: MutableState<String?>) {
    busy.value = true
    val err = core.removeFromChat(conversationId, id)
    // Always assigned, so a successful removal clears any earlier error message.
    failure.value = err
    busy.value = false
}
