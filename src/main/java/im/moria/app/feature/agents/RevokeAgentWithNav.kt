/*
 * Runs a revoke through the core while driving two Compose states the caller observes: a busy flag
 * and a failure message.
 */
package im.moria.app.feature.agents

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.model.Agent
import im.moria.app.nav.Navigator

// Revoke an agent. On success pop back out of the detail view, otherwise
// show the failure message.
internal suspend fun revokeAgentWithNav(
    core: MoriaCore,
    agent: Agent,
    nav: Navigator,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
) {
    busy.value = true
    // Clears any earlier message so a successful retry shows no stale error.
    failure.value = null
    // A null result means success; any string is the message to show.
    val failureMsg = core.revokeAgent(agent.id)
    busy.value = false
    if (failureMsg == null) {
        nav.pop()
    } else {
        failure.value = failureMsg
    }
}
