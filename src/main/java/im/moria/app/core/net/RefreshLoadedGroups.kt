/*
 * Refreshes all loaded groups concurrently in the caller's scope, giving one sync-and-read result
 * per group.
 */
package im.moria.app.core.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Per-group parallel sync + read: one `async` per group, awaited together.
 */
internal suspend fun CoroutineScope.refreshLoadedGroups(
    fresh: List<NetGroup>,
    core: NetworkMoriaCore,
    reload: Boolean,
    cursors: Map<String, Long>
): List<Triple<NetGroup, List<NetMessage>, List<NetMessage>>> {
    // Sync errors are caught inside syncAndReadGroup, so only a readWindow failure can make
    // awaitAll throw.
    return fresh.map { g ->
        async { syncAndReadGroup(core, g, reload, cursors) }
    }.awaitAll()
    // Results keep the order of `fresh`.
}
