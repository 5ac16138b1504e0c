/*
 * Gives the core's deleteUnsent the conversation id and the message's own id.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore
import im.moria.app.model.Message

suspend fun deleteUnsent(core: MoriaCore, conversationId: String, m: Message) = core.deleteUnsent(conversationId, m.id)
