/*
 * Removes an agent's budget in one conversation by passing null to the same core call that sets a
 * budget.
 */
package im.moria.app.feature.agents

import im.moria.app.core.MoriaCore
import im.moria.app.model.Agent
import im.moria.app.model.Conversation

/** Clear an agent's budget in a conversation. */
suspend fun clearAgentBudget(core: MoriaCore, conversation: Conversation, agent: Agent) {
    core.setAgentBudget(conversation.id, agent.id, null)
}
