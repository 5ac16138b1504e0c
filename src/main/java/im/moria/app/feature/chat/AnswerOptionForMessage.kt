package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore
import im.moria.app.model.Message
import im.moria.app.model.QuickAnswer

/** Answers a quick-answer option; the target is the id of the message it belongs to. */
suspend fun answerOptionForMessage(core: MoriaCore, conversationId: String, m: Message, option: QuickAnswer) =
    core.answerOption(conversationId, m.id, option)
