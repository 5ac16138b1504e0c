/*
 * Sends text through the core, with the reply target's id or null and the thread unchanged.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore

internal suspend fun sendTextMessage(
    core: MoriaCore,
    conversationId: String,
    text: String,
    reply: ReplyTarget?,
    thread: String?,
) {
    core.sendMessage(conversationId, text, reply?.id, thread)
}
