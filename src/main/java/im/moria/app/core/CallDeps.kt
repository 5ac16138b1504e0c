/*
 * What CallController needs from the rest of the app: who we are, how call bodies reach the
 * conversation, the call server's token, the peer's addresses, the media, where the call view goes,
 * the clock and the ring push.
 */
package im.moria.app.core

import im.moria.app.model.CallView
import im.moria.app.protocol.Body

/** The call controller's dependencies, passed in by the core that owns the controller. */
class CallDeps(
    /** Our own id. */
    val me: () -> String,
    /** Our display name, sent as the caller name. */
    val myName: () -> String,
    /** Posts a call body into a conversation. */
    val send: suspend (conversationId: String, body: Body) -> Unit,
    /** A call-server token for a call id; throws [CallServerException] when the server refuses. */
    val token: suspend (callId: String) -> CallToken,
    /** The addresses a peer may join the room from. */
    val addressesOf: suspend (peer: String) -> List<String>,
    val media: CallMedia,
    /** The new call view, or null when the call is gone. */
    val changed: (CallView?) -> Unit,
    val now: () -> Long,
    /** Rings the callee's devices: (callId, media, addresses). */
    val ring: suspend (callId: String, media: String, to: List<String>) -> Unit,
)
