/*
 * Sends a user-picked file. photoForSending runs on the Default dispatcher, and its mime picks the
 * file kind. Photos are then decoded to get their width and height. fileNote shows progress, is
 * cleared on success and gets a readable error on failure, the same as for voice notes.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import im.moria.app.PickedFile
import im.moria.app.core.MoriaCore
import im.moria.app.core.OutgoingFile
import im.moria.app.core.plainError
import im.moria.app.decodeImage
import im.moria.app.model.FileKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendPickedFile(
    picked: PickedFile,
    fileNote: MutableState<String?>,
    core: MoriaCore,
    conversationId: String,
    caption: String?,
    reply: ReplyTarget?,
    thread: String?,
) {
    fileNote.value = "Sending ${picked.name}…"
    // From here on, only photo's bytes, name and mime are used, so the file sent is exactly what
    // photoForSending returned.
    val photo = withContext(Dispatchers.Default) { photoForSending(picked) }
    val kind = fileKindOf(photo.mime)
    // Photos are decoded so their width and height can be sent along.
    val thumb: ImageBitmap? = if (kind == FileKind.Photo) decodeImage(photo.bytes) else null
    // Decoding sits outside the try, so fileNote reports only failures thrown by sendFile.
    try {
        core.sendFile(
            conversationId,
            OutgoingFile(
                bytes = photo.bytes,
                name = photo.name,
                mime = photo.mime,
                kind = kind,
                caption = caption,
                width = thumb?.width,
                height = thumb?.height,
                inReplyTo = reply?.id,
                thread = thread,
            ),
        )
        fileNote.value = null
    } catch (e: Throwable) {
        fileNote.value = plainError(e)
    }
}
