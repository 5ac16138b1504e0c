/*
 * Resolves handles for ids with no known handle. Every id is first stamped as missed at `now`.
 * Each handle found is cached and its miss cleared. One rebuild under the lock follows only if at
 * least one id resolved.
 */
package im.moria.app.core.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Looks up the handle of each unknown id through the directory, caches every
 * handle found, and rebuilds under the lock if at least one was found.
 */
internal suspend fun CoroutineScope.resolveUnknownHandles(
    core: NetworkMoriaCore,
    unknown: List<String>,
    now: Long
) {
    for (p in unknown) {
        // Record the miss time for each unknown id.
        core.handleMissAt[p] = now
    }
    var resolved = false
    for (p in unknown) {
        val api = core.directory ?: continue
        // A thrown or null lookup skips the id and leaves its miss time in place.
        val h = runCatching { api.handleOf(p) }.getOrNull() ?: continue
        core.handles[p] = h
        core.handleMissAt.remove(p)
        resolved = true
    }
    if (resolved) {
        core.lock.withLock {
            core.rebuild()
        }
    }
}
