/*
 * Picks which removal confirmation to show by asking the core whether the agent's host is online,
 * with busy raised during the check.
 */
package im.moria.app.feature.agents

import androidx.compose.runtime.MutableState

import im.moria.app.core.MoriaCore
import im.moria.app.model.Agent

/**
 * Check whether the agent's host is online, then ask for the matching removal confirmation.
 * A failed check counts as offline.
 */
suspend fun prepareAgentRemoval(
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    core: MoriaCore,
    agent: Agent,
    confirmRemove: MutableState<Boolean>,
    confirmOfflineRemove: MutableState<Boolean>,
) {
    busy.value = true
    failure.value = null
    // Any Throwable from the check yields false, which leads to the offline confirmation. Its
    // computer is the paired one it runs on, named at the end of its runtime ("… on home-server").
    val online = try {
        core.state.value.hosts.any { it.online && agent.runtime.endsWith(" on ${it.name}") }
    } catch (_: Throwable) {
        false
    }
    busy.value = false
    // Exactly one flag is set to true, and neither flag is set back to false here.
    if (online) confirmRemove.value = true else confirmOfflineRemove.value = true
}
