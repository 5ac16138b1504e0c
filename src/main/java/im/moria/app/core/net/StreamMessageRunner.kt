/*
 * Wraps one streamed message for the core's onMessage handler, so a failing message never
 * propagates to whoever runs this task.
 */
package im.moria.app.core.net

/** Handles one pushed message, logging any failure instead of rethrowing it. */
private class StreamMessageRunner(private val core: NetworkMoriaCore, private val message: NetMessage) {
    suspend fun run() {
        runCatching { core.onMessage(message) }.onFailure { logWarn(core.tag, "message", it) }
    }
}
