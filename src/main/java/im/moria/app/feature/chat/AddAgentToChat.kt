/*
 * Adds an agent to a chat by handing the core only the agent's id.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore
import im.moria.app.model.Agent

/** Adds [agent] to the chat [conversationId]. */
suspend fun addAgentToChat(core: MoriaCore, conversationId: String, agent: Agent) {
    core.addAgentToChat(conversationId, agent.id)
}
