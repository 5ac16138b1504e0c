/*
 * Passes the agent's id and chosen egress straight to the core, with nothing returned or tracked.
 */
package im.moria.app.feature.agents

import im.moria.app.core.MoriaCore
import im.moria.app.model.Agent
import im.moria.app.model.Egress

// Saves an agent's egress choice.
internal suspend fun updateAgentEgress(
    core: MoriaCore,
    agent: Agent,
    egress: Egress,
) {
    core.setAgentEgress(agent.id, egress)
}
