/*
 * Forwards a reaction to MoriaCore using the message's conversation id and its own id; add picks
 * adding or removing.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore
import im.moria.app.model.Message

/** Add or remove a reaction on a message. */
internal suspend fun reactToMessage(core: MoriaCore, m: Message, e: String, add: Boolean) {
    core.react(m.conversationId, m.id, e, add)
}
