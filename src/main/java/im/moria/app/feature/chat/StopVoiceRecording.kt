/*
 * Ends a voice recording: it always clears the start time, then either delivers the clip or leaves
 * a note for the user.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.MutableState

import im.moria.app.RecordedVoice
import im.moria.app.VoiceRecorder

/** Stop and deliver a voice note. */
internal suspend fun stopVoiceRecording(
    recorder: VoiceRecorder, onVoice: (RecordedVoice) -> Unit,
    recordingSince: MutableState<Long?>,
    recordNote: MutableState<String?>,
) {
    val v = recorder.stop()
    recordingSince.value = null
    // A null result from stop is reported as too short rather than sent.
    if (v != null) onVoice(v) else recordNote.value = "That was too short to send."
}
