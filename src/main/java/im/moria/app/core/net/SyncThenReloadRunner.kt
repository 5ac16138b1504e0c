/*
 * Runs the core's sync-then-reload task, passing "resume" as the reason.
 */
package im.moria.app.core.net

/** Foreground-resume catch-up — sync, then reload. */
private class SyncThenReloadRunner(private val core: NetworkMoriaCore) {
    suspend fun run() = core.syncThenReload("resume")
}
