/*
 * Forwards to respond with every argument unchanged except the Person, which is reduced to its
 * name.
 */
package im.moria.app.core

import im.moria.app.model.Agent
import im.moria.app.model.Person

internal suspend fun FakeMoriaCore.replyToMe(
  agent: Agent,
  conversationId: String,
  text: String,
  allowed: Boolean,
  me: Person,
  thread: String?,
) {
  respond(agent, conversationId, text, allowed, me.name, thread)
}
