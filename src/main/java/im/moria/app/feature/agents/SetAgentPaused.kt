/*
 * Flips an agent's paused state on the core; passing paused = true sends false.
 */
package im.moria.app.feature.agents

import im.moria.app.core.MoriaCore
import im.moria.app.model.Agent

/** Toggle an agent's paused state; [paused] is the current state. */
suspend fun setAgentPaused(core: MoriaCore, agent: Agent, paused: Boolean) {
    core.setAgentPaused(agent.id, !paused)
}
