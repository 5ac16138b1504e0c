/*
 * Revokes an agent through the core, holding busy true during the call and then either navigating
 * back or exposing the failure.
 */
package im.moria.app.feature.agents

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.model.Agent
import im.moria.app.nav.Navigator

// Revoke an agent. On success pop back out of the detail view, otherwise
// show the failure message.
internal suspend fun revokeAgentWithNavAlt(
    core: MoriaCore,
    agent: Agent,
    nav: Navigator,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
) {
    busy.value = true
    // Resetting first means a message only ever reflects the latest attempt.
    failure.value = null
    // Null signals success; otherwise the returned text becomes the failure.
    val failureMsg = core.revokeAgent(agent.id)
    busy.value = false
    if (failureMsg == null) {
        nav.pop()
    } else {
        failure.value = failureMsg
    }
}
