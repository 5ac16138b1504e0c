/*
 * Asks the core for the direct chat with an agent and navigates to it, reporting progress and
 * errors through two Compose states.
 */
package im.moria.app.feature.agents

import androidx.compose.runtime.MutableState

import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.Agent
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route

/** Open the direct chat with an agent, then navigate to it. */
suspend fun openDirectChat(
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    navigator: Navigator,
    core: MoriaCore,
    agent: Agent,
    twoPane: Boolean,
) {
    busy.value = true
    // Clears any earlier message so a retry doesn't show a stale error.
    failure.value = null
    try {
        navigator.open(Route.Chat(core.openDm(agent.id)), twoPane)
    } catch (it: Throwable) {
        failure.value = "Couldn't open a direct chat. ${plainError(it)}"
    }
    // Runs after both success and failure, because the catch swallows every Throwable from openDm
    // or navigation.
    busy.value = false
}
