/*
 * Reads a token count and a period from two text states and stores them as one agent's budget in
 * one conversation.
 */
package im.moria.app.feature.agents

import androidx.compose.runtime.MutableState

import im.moria.app.core.MoriaCore
import im.moria.app.model.Agent
import im.moria.app.model.AgentBudget
import im.moria.app.model.Conversation

/** Set an agent's token budget in a conversation. */
suspend fun setAgentBudget(
    core: MoriaCore,
    conversation: Conversation,
    agent: Agent,
    tokens: MutableState<String>,
    per: MutableState<String>,
) {
    // toInt throws NumberFormatException for non-integer text such as "1.5", so nothing reaches
    // the core then.
    val budget = AgentBudget(tokens.value.toInt(), per.value)
    core.setAgentBudget(conversation.id, agent.id, budget)
}
