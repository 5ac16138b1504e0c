/*
 * Sends a recorded voice note as a file. fileNote shows a sending message while the send runs, is
 * cleared to null on success, and holds plainError's text on failure.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.MutableState
import im.moria.app.RecordedVoice
import im.moria.app.core.MoriaCore
import im.moria.app.core.OutgoingFile
import im.moria.app.core.plainError
import im.moria.app.model.FileKind
import im.moria.app.transcribe

internal suspend fun sendVoiceNote(
    fileNote: MutableState<String?>,
    v: RecordedVoice,
    core: MoriaCore,
    conversationId: String,
    reply: ReplyTarget?,
    thread: String?,
) {
    fileNote.value = "Sending voice message…"
    // Transcription is best effort: an exception or a blank result leaves transcript null, and the
    // note is still sent.
    val transcript = runCatching { transcribe(v.bytes, v.mime) }.getOrNull()?.takeIf { it.isNotBlank() }
    try {
        core.sendFile(
            conversationId,
            OutgoingFile(
                bytes = v.bytes,
                name = "voice.m4a",
                mime = v.mime,
                kind = FileKind.Voice,
                durationMs = v.durationMs,
                transcript = transcript,
                inReplyTo = reply?.id,
                thread = thread,
            ),
        )
        fileNote.value = null
    } catch (e: Throwable) {
        fileNote.value = plainError(e)
    }
}
