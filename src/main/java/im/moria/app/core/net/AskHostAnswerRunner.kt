/*
 * Resolves one host reply by racing a live waiter against polling: each round waits two seconds on
 * the deferred, then syncs the group and scans recent messages, and the loop ends only when a
 * reply is returned.
 */
package im.moria.app.core.net

import im.moria.app.protocol.HostReply
import im.moria.app.protocol.contentTypeHostControl
import im.moria.app.protocol.parseHostReply
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Host-mode ask await: waits for a live reply and, between waits, re-reads the conversation
 * for the host's reply whose `id` matches ours.
 */
private class AskHostAnswerRunner(
    private val waiter: CompletableDeferred<HostReply>,
    private val deps: NetworkMoriaCore,
    private val convId: String,
    private val hostId: String,
    private val id: String,
) {
    suspend fun run(): HostReply? {
        while (true) {
            // A null result means the 2000 ms timeout elapsed, so control falls through to a poll
            // instead of returning.
            withTimeoutOrNull(2000L) { waiter.await() }?.let { return it }
            // Any sync, read or parse failure is swallowed, so a bad poll just starts the next
            // wait round.
            runCatching {
                awaitDone { deps.transport.syncGroup(convId, it) }
                deps.read(convId, 20, fresh = true).firstNotNullOfOrNull { m ->
                    if (deps.isType(m, contentTypeHostControl) &&
                        m.senderInboxId == hostId
                    ) {
                        // Unparsable text or a reply to a different ask yields null, and the scan
                        // moves on to the next message.
                        parseHostReply(deps.contentText(m))
                            ?.takeIf { it.id == id }
                    } else {
                        null
                    }
                }?.let {
                    // A reply found by polling removes the hostReplies entry for this id under the
                    // shared lock before returning.
                    deps.lock.withLock { deps.hostReplies.remove(id) }
                    return it
                }
            }
        }
    }
}
