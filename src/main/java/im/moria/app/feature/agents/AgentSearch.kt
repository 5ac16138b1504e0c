/*
 * Searches the agent directory with the current query while flagging busy, then either publishes
 * the returned agents or reports the error.
 */
package im.moria.app.feature.agents

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.PublicAgent

internal suspend fun runAgentSearch(
    busy: MutableState<Boolean>,
    core: MoriaCore,
    query: MutableState<String>,
    status: MutableState<String>,
    results: MutableState<List<PublicAgent>>,
) {
    busy.value = true
    runCatching { core.searchAgents(query.value) }
        .onSuccess { results.value = it }
        .onFailure {
            status.value = "Couldn't reach the directory. ${it.plainError()}"
            // Clears stale results so a failed search shows no agents.
            results.value = emptyList()
        }
    busy.value = false
}
