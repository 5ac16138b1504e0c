/*
 * The voice or video call the call overlay shows.
 */
package im.moria.app.model

data class CallView(
    val callId: String,
    val conversationId: String,
    /** The other side's id. */
    val peer: String,
    val outgoing: Boolean,
    val phase: CallPhase,
    val startedAt: Long,
    val connectedAt: Long?,
    val muted: Boolean,
    val peerName: String?,
    val endReason: String?,
    val warning: String?,
    val video: Boolean,
    val cameraOn: Boolean,
    val peerVideo: Boolean,
    val cameras: Int,
    val cameraError: String?,
)

enum class CallPhase { Ringing, Connecting, Connected, Ended }
