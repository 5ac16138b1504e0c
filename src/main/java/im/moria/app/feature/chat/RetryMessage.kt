/*
 * Gives the core's retryMessage the conversation id and the message's own id.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore
import im.moria.app.model.Message

suspend fun retryMessage(core: MoriaCore, conversationId: String, m: Message) = core.retryMessage(conversationId, m.id)
