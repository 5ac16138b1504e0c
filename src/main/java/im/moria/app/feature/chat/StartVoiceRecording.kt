/*
 * Starts the recorder and, on success, stamps the start time; on failure it sets a
 * microphone-permission note instead.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.MutableState

import im.moria.app.nowMillis
import im.moria.app.VoiceRecorder

/** Start recording a voice note. */
internal suspend fun startVoiceRecording(
    recorder: VoiceRecorder,
    recordNote: MutableState<String?>,
    recordingSince: MutableState<Long?>,
) {
    // Clearing the old note first keeps a stale message from showing beside a new recording.
    recordNote.value = null
    val ok = recorder.start()
    if (ok) recordingSince.value = nowMillis() else recordNote.value = "Moria can't use the microphone. Allow it in Settings."
}
