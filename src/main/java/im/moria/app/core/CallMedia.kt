/*
 * The microphone, camera and call room that CallController drives. A platform (or a stand-in)
 * supplies CallMedia; join opens the room and reports back through CallHooks.
 */
package im.moria.app.core

/** Microphone, camera and the call room. Problems come back as text or codes, null meaning fine. */
interface CallMedia {
    /** Opens the microphone; the problem to show, or null. */
    suspend fun openMic(): String?

    /** Opens the camera; a problem code for [cameraErrorText], or null. */
    suspend fun openCamera(): String?

    suspend fun closeCamera()

    suspend fun cameraCount(): Int

    /** Switches to the next camera; a problem code for [cameraErrorText], or null. */
    suspend fun switchCamera(): String?

    /** Joins the call room with the shared key; only [allowed] addresses are heard. */
    suspend fun join(url: String, token: String, key: String, keyIndex: Int, allowed: List<String>, hooks: CallHooks): CallSession
}

/** What the room reports; may be called from any thread. */
interface CallHooks {
    fun onPeers(peers: List<CallPeer>)
    fun onDecryptError(identity: String)
    fun onDisconnected()
    fun onPeerVideo(on: Boolean)
}

/** One participant in the room: whether we accept them, whether their media is encrypted, whether they send video. */
data class CallPeer(
    val identity: String,
    val allowed: Boolean,
    val encrypted: Boolean,
    val video: Boolean,
)

/** A joined room. */
interface CallSession {
    suspend fun leave()
    suspend fun setMuted(muted: Boolean)

    /** Sends the open camera into the room; the failure, or null. */
    suspend fun publishCamera(): String?
}
