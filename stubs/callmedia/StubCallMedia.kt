/*
 * Stand-in for the call media: the microphone, the camera and the call server's rooms that
 * CallController drives through CallMedia. The real ones can't be had here, so this one keeps
 * their state in memory: the microphone and camera open when asked, there is one camera, and
 * joining a room gives a session that can be muted, publish the camera and be left. It reaches no
 * device and no server: a joined room reports the call's peer (the allowed address that join is
 * given) as one allowed, encrypted participant without video, while the peer's answer and hangup
 * still come through the core's call messages.
 */
package im.moria.stubs.callmedia

import im.moria.app.core.CallHooks
import im.moria.app.core.CallMedia
import im.moria.app.core.CallPeer
import im.moria.app.core.CallSession

class StubCallMedia : CallMedia {
    /** Whether the microphone is open. */
    var micOpen = false
        private set

    /** Whether the camera is open. */
    var cameraOpen = false
        private set

    /** The room joined last, while it is not left. */
    var session: StubCallSession? = null
        private set

    override suspend fun openMic(): String? {
        micOpen = true
        return null
    }

    override suspend fun openCamera(): String? {
        cameraOpen = true
        return null
    }

    override suspend fun closeCamera() {
        cameraOpen = false
    }

    override suspend fun cameraCount(): Int = 1

    // With one camera there is nothing to switch to; the controller asks only with two or more.
    override suspend fun switchCamera(): String? = null

    override suspend fun join(
        url: String,
        token: String,
        key: String,
        keyIndex: Int,
        allowed: List<String>,
        hooks: CallHooks,
    ): CallSession = StubCallSession(url, allowed, hooks).also {
        session = it
        hooks.onPeers(allowed.take(1).map { peer -> CallPeer(peer, allowed = true, encrypted = true, video = false) })
    }

    inner class StubCallSession(
        val url: String,
        val allowed: List<String>,
        private val hooks: CallHooks,
    ) : CallSession {
        var muted = false
            private set
        var publishing = false
            private set

        override suspend fun leave() {
            // Leaving the room also releases the microphone.
            micOpen = false
            publishing = false
            if (session === this) session = null
        }

        override suspend fun setMuted(muted: Boolean) {
            this.muted = muted
        }

        override suspend fun publishCamera(): String? {
            if (!cameraOpen) return "The camera isn't open."
            publishing = true
            return null
        }
    }
}
