/*
 * Suspends the caller inside the core's poll loop until that loop returns.
 */
package im.moria.app.core.host

internal suspend fun runPollLoop(core: HostMoriaCore) {
    core.pollLoop()
}
