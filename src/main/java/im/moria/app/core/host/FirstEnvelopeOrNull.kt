/*
 * Bounds the first fetch with a timeout, yielding null on timeout or on any fetch failure.
 */
package im.moria.app.core.host

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun firstEnvelopeOrNull(core: HostMoriaCore): HostMoriaCore.Envelope? {
    // Gives up on the first fetch after 5 seconds.
    return withTimeoutOrNull(5_000L) {
        fetchFirstEnvelope(core)
    }
}
