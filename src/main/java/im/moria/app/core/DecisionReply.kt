/*
 * After 900 ms, posts the agent's reply to an approval decision into that approval's conversation,
 * using one fixed text for approve and another for deny.
 */
package im.moria.app.core

import im.moria.app.model.Approval
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.nowMillis
import kotlinx.coroutines.delay

internal suspend fun FakeMoriaCore.decisionReply(approve: Boolean, ap: Approval) {
  delay(900L)
  val reply = if (approve) {
    "Pushed. The branch is ready for your review, I haven't merged anything."
  } else {
    "Understood, I won't push. The changes stay in my worktree if you want to look."
  }
  // Sent as the approval's agent and labelled as an approval decision.
  append(
    Message(
      FakeMoriaCore.id("m"),
      ap.conversationId,
      ap.agentId,
      MessageBody.Text(reply),
      nowMillis(),
      "Approval decision",
    ),
  )
}
