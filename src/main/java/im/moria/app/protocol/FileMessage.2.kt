/*
 * Describes a file message as a kotlinx.serialization data class holding the file's url, size,
 * sha256, key, nonce, mime type and name, plus optional media, caption, thumbnail, threading and
 * addressee fields.
 */
package im.moria.app.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Decoding fails if a field without a default is missing, while absent optional fields become
 * null; unless the format enables encodeDefaults, null optionals are omitted when encoding, but v
 * is still written.
 */
@Serializable
data class FileMessage(
    // Always written, even when it equals the default.
    @EncodeDefault
    val v: Int = 1,
    val kind: String,
    val url: String,
    val size: Long,
    val sha256: String,
    val key: String,
    val nonce: String,
    val mime: String,
    val name: String,
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null,
    val transcript: String? = null,
    val caption: String? = null,
    val thumbnail: String? = null,
    val thread: String? = null,
    val inReplyTo: String? = null,
    val addressedTo: List<String>? = null,
)
