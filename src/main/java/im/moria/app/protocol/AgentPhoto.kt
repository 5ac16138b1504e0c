/*
 * Parses an agent's photo hint from JSON, checks that it was signed by the agent inbox, and checks
 * fetched image bytes against the signed hash. parseAgentPhoto yields the url and hash pair.
 * agentPhotoMessage builds the exact string that checkPhotoSig recovers a signer from.
 * photoBytesMatch then tests the downloaded bytes against that same hash.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Off-ledger agent avatar hint. A photo is only trusted when the entry's psig over agentPhotoMessage
// recovers to one of the agent inbox's addresses, and its bytes are only accepted when they are a
// JPEG within the size cap whose sha256 matches the signed hash.
private const val MAX_PHOTO_URL = 300
private val PHOTO_URL = Regex("^https?://\\S+$")
/**
 * Only lowercase hex is accepted, which is why photoBytesMatch lowercases the computed digest
 * before comparing.
 */
private val SHA256_HEX = Regex("^[0-9a-f]{64}$")
const val AGENT_PHOTO_SIZE = 256
const val MAX_AGENT_PHOTO_BYTES = 48 * 1024
private val JPEG_MAGIC = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())

/**
 * Returns null unless both fields are JSON strings that pass their checks, so a non-object element
 * or a numeric value gives null.
 */
fun parseAgentPhoto(el: JsonElement): AgentPhoto? {
    val o = el as? JsonObject
    val url = (o?.get("url") as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?.takeIf { it.length <= MAX_PHOTO_URL && it.matches(PHOTO_URL) }
    val sha = (o?.get("sha256") as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?.takeIf { it.matches(SHA256_HEX) }
    return if (url != null && sha != null) AgentPhoto(url, sha) else null
}

/** The canonical signable string for an agent photo. It includes the agent inbox id so a photo signed
 *  for one agent cannot be replayed onto another. */
fun agentPhotoMessage(agentInboxId: String, photo: AgentPhoto) =
    "moria agent photo v1\n$agentInboxId\n${photo.sha256}\n${photo.url}"

suspend fun checkPhotoSig(
    entry: AgentEntry,
    agentInboxId: String,
    addressesOf: suspend (String) -> List<String>,
    recover: suspend (msg: String, signature: String) -> String?,
): Boolean {
    val photo = entry.photo; val psig = entry.psig
    if (photo == null || psig == null) return false
    // An exception or a null from recover makes the check fail instead of propagating.
    val signer = runCatching { recover(agentPhotoMessage(agentInboxId, photo), psig) }.getOrNull() ?: return false
    // A failing address lookup counts as no addresses, so the check returns false.
    val addresses = runCatching { addressesOf(agentInboxId) }.getOrDefault(emptyList())
    // The match ignores letter case.
    return addresses.any { it.equals(signer, ignoreCase = true) }
}

fun photoBytesMatch(photo: AgentPhoto, bytes: ByteArray, sha256Hex: (ByteArray) -> String): Boolean {
    // The size must lie between 3 and 49152 (48 × 1024) bytes inclusive, and anything shorter
    // cannot hold the magic prefix.
    if (bytes.size !in JPEG_MAGIC.size..MAX_AGENT_PHOTO_BYTES) return false
    if (!bytes.copyOfRange(0, JPEG_MAGIC.size).contentEquals(JPEG_MAGIC)) return false
    // The stored hash is already lowercase, so an uppercase digest from sha256Hex still matches.
    return sha256Hex(bytes).lowercase() == photo.sha256
}

data class AgentPhoto(val url: String, val sha256: String)
