/*
 * Performs the initial fetch with zero arguments, turning any thrown exception into null.
 */
package im.moria.app.core.host

internal suspend fun fetchFirstEnvelope(core: HostMoriaCore): HostMoriaCore.Envelope? = runCatching {
    core.fetch(0L, 0)
}.getOrNull()
