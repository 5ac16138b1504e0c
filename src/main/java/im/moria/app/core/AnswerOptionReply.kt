/*
 * After a 900 ms pause, posts an agent text message echoing the chosen quick-answer label, noting
 * who answered and linking back to the original message id.
 */
package im.moria.app.core

import im.moria.app.model.Agent
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.model.Person
import im.moria.app.model.QuickAnswer
import im.moria.app.nowMillis
import kotlinx.coroutines.delay

internal suspend fun FakeMoriaCore.answerOptionReply(
  agent: Agent?,
  conversationId: String,
  option: QuickAnswer,
  me: Person,
  messageId: String,
) {
  // Without an agent there is no sender, so nothing is posted.
  agent ?: return
  delay(900L)
  append(
    Message(
      FakeMoriaCore.id("m"),
      conversationId,
      agent.id,
      MessageBody.Text("Got it: ${option.label}."),
      nowMillis(),
      "Answered by ${me.name}",
      messageId,
    ),
  )
}
