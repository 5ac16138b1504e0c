/*
 * Encodes file-message payloads to JSON and parses them back, accepting a parsed message only if
 * validFile passes. The shared fileJson ignores unknown keys when reading and omits defaults and
 * nulls when writing. fileFallback supplies plain text for each kind.
 */
package im.moria.app.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

val ContentTypeFile = ContentTypeId("moria.im", "file", 1, 0)

fun encodeFileMessage(m: FileMessage): String = fileJson.encodeToString(FileMessage.serializer(), m)

// Parse a file-message payload — null on anything malformed or out of range.
fun parseFileMessage(text: String): FileMessage? {
    // Any decoding exception, such as malformed JSON or a missing required property, becomes null
    // instead of propagating.
    val m = runCatching { fileJson.decodeFromString(FileMessage.serializer(), text) }.getOrNull() ?: return null
    return if (validFile(m)) m else null
}

fun validFile(m: FileMessage): Boolean =
    m.v == 1 &&
        m.kind in setOf("photo", "video", "voice", "file") &&
        (m.url.startsWith("https://") || LOOPBACK.containsMatchIn(m.url)) &&
        m.size in 1L..26_214_416L &&
        HEX64.matches(m.sha256) &&
        HEX64.matches(m.key) &&
        HEX24.matches(m.nonce) &&
        m.name.length in 1..200 &&
        (m.transcript?.length ?: 0) <= 8_000 &&
        (m.caption?.length ?: 0) <= 4_000 &&
        (m.thumbnail?.length ?: 0) <= 33_000

fun fileFallback(m: FileMessage): String = when (m.kind) {
    "photo" -> "Sent a photo"
    "video" -> "Sent a video"
    "voice" -> "Sent a voice message"
    else -> "Sent a file: ${m.name}"
}

private val fileJson = Json { ignoreUnknownKeys = true; encodeDefaults = false; explicitNulls = false }
private val HEX64 = Regex("^[0-9a-f]{64}$")
private val HEX24 = Regex("^[0-9a-f]{24}$")
private val LOOPBACK = Regex("^http://(localhost|127\\.0\\.0\\.1)(:\\d+)?/")

/**
 * Describes a file message as a kotlinx.serialization data class holding the file's url, size,
 * sha256, key, nonce, mime type and name, plus optional media, caption, thumbnail, threading and
 * addressee fields.
 *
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
