/*
 * Runs the core's ring push token registration as a suspendable task.
 */
package im.moria.app.core.net

/** Registers the ring push token in the background. */
private class RegisterRingTokenRunner(private val core: NetworkMoriaCore) {
    suspend fun run() = core.registerRingToken()
}
