/*
 * Syncs one group with the transport when allowed, then reads that group's message window starting
 * from its saved cursor.
 */
package im.moria.app.core.net

import kotlinx.coroutines.CoroutineScope

/** Sync one group unless first-loading or reloading, logging any sync failure
 * as a warning, then read the group's window from its cursor.
 */
internal suspend fun CoroutineScope.syncAndReadGroup(
    core: NetworkMoriaCore,
    group: NetGroup,
    reload: Boolean,
    cursors: Map<String, Long>
): Triple<NetGroup, List<NetMessage>, List<NetMessage>> {
    // There is no sync during the first load or a reload, and the read below runs either way, even
    // after a failed sync.
    if (!core.firstLoad && !reload) {
        val r = runCatching { awaitDone { core.transport.syncGroup(group.id, it) } }
        r.exceptionOrNull()?.let { e ->
            logWarn(core.tag, "sync " + group.id.take(8), e)
        }
    }
    // A group with no saved cursor passes null to readWindow.
    return core.readWindow(group, cursors[group.id])
}
