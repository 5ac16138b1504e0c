/*
 * Suspends the caller inside the core's poll loop until that loop returns.
 */
package im.moria.app.core.host

internal suspend fun connectOrNullPoll(core: HostMoriaCore) {
    core.pollLoop()
}
