/*
 * Asks the core for a host's status, ignoring both the result and any failure.
 */
package im.moria.app.feature.agents

import im.moria.app.core.MoriaCore

internal suspend fun requestHostStatus(
    core: MoriaCore,
    id: String,
) {
    runCatching { core.hostStatus(id) }
}
