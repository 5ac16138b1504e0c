/*
 * The content-type id every moria.im payload is tagged with, the encoded payload that the
 * encoders hand to the transport, and the error they throw on a message that fails validation.
 */
package im.moria.app.protocol

/** `authority/type` plus a version; the type checks compare authority, type id and major only. */
data class ContentTypeId(
    val authorityId: String,
    val typeId: String,
    val versionMajor: Int,
    val versionMinor: Int,
)

/** A payload ready to send: its type, its parameters (`encoding`), the plain-text fallback and the bytes. */
class EncodedAgentMessage(
    val contentType: ContentTypeId,
    val parameters: Map<String, String>,
    val fallback: String?,
    val content: ByteArray,
)

/** Thrown by the encoders on a message that fails validation, and by the parsers on a non-object body. */
class InvalidAgentMessage(message: String) : Exception(message)
