/*
 * Passes the chosen command ACL to the core, keyed by the agent's id.
 */
package im.moria.app.feature.agents

import im.moria.app.core.MoriaCore
import im.moria.app.model.Agent
import im.moria.app.model.CommandAcl

/** Set an agent's command ACL. */
suspend fun setAgentAcl(core: MoriaCore, agent: Agent, option: CommandAcl) {
    core.setCommandAcl(agent.id, option)
}
