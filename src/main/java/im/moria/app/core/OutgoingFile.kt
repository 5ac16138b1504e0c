/*
 * A file, photo or voice note on its way into a chat, as the chat screen hands it to the core.
 */
package im.moria.app.core

import im.moria.app.model.FileKind

class OutgoingFile(
    val bytes: ByteArray,
    val name: String,
    val mime: String,
    val kind: FileKind,
    val caption: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null,
    val transcript: String? = null,
    /** Base64 JPEG preview. */
    val thumbnail: String? = null,
    val inReplyTo: String? = null,
    val thread: String? = null,
)
