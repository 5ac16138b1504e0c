/*
 * Validates, describes and encodes call-signalling messages (invite, answer, end, key) held in a
 * Body. validateCall checks the version and the callId shape, then checks which fields each kind
 * may carry using CALL_FIELDS, then checks each field's value. encodeCall runs that check, throws
 * on any error, and pairs the canonical field bytes with text from callFallback. callDuration
 * formats an end message's duration, and callShouldPush picks the messages that notify.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.JsonPrimitive

val ContentTypeCall = ContentTypeId("moria.im", "call", 1, 0)

val CALL_KINDS = listOf("invite", "answer", "end", "key")
val CALL_MEDIA = listOf("audio", "video")
val CALL_END_REASONS = listOf("ended", "declined", "missed", "busy")

/**
 * Both patterns are anchored, so callId must be exactly 22 base64url characters and key exactly
 * 43.
 */
private val CALL_ID_RE = Regex("^[A-Za-z0-9_-]{22}$")
private val CALL_KEY_RE = Regex("^[A-Za-z0-9_-]{43}$")

// Control characters, not allowed in a caller name.
private val CONTROL_RE = Regex("[\\u0000-\\u001f\\u007f]")

private const val MAX_KEY_INDEX = 15

private const val MAX_DURATION_SEC = 86400
private const val MAX_CALLER_NAME = 64
const val CALL_RING_MS = 30_000L

private const val MINUTE_SEC = 60L
private const val HOUR_SEC = 3_600L

const val CALL_STALE_MS = 60_000L

// Which fields each kind must carry, and which it may carry.
private val CALL_FIELDS: Map<String, Pair<List<String>, List<String>>> = mapOf(
    "invite" to (listOf("media", "key") to listOf("callerName", "keyIndex")),
    "answer" to (emptyList<String>() to emptyList()),
    "end" to (listOf("reason") to listOf("durationSec")),
    "key" to (listOf("key") to listOf("keyIndex")),
)

// Every field name used by any call kind.
private val CALL_KNOWN = setOf("v", "kind", "callId") + CALL_FIELDS.values.flatMap { it.first + it.second }

/**
 * Only the major version is compared, so any 1.x minor version is accepted.
 */
fun isCallType(t: ContentTypeId?): Boolean =
    t != null && t.authorityId == "moria.im" && t.typeId == "call" && t.versionMajor == 1

fun callRoom(callId: String): String = "call-$callId"

// True when field k is a non-string number within range.
private fun Body.isIntIn(k: String, range: IntRange): Boolean {
    // A quoted value such as "5" fails because isString is true. A fraction fails toLongOrNull.
    // Parsing as Long means a huge number is simply out of range rather than overflowing.
    val n = (fields[k] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toLongOrNull()
    return n != null && n in range
}

/**
 * Only names in CALL_KNOWN are judged, so an unrelated extra field passes. A field from another
 * kind, such as reason on an invite, is reported.
 */
private fun shapeErrors(b: Body, kind: String, spec: Pair<List<String>, List<String>>): List<String> {
    val (required, optional) = spec
    val errs = required.filter { b.fields[it] == null }.map { "$it is required for $kind" }.toMutableList()
    for (k in b.fields.keys) {
        if (k != "v" && k != "kind" && k != "callId" && k in CALL_KNOWN && k !in required && k !in optional) {
            errs.add("$k is not allowed for $kind")
        }
    }
    return errs
}

/**
 * For example, "Ann" passes, while "   ", a 65-character name or "Ann\nB" fail.
 */
private fun callerNameOk(n: String?): Boolean =
    n != null && n.isNotBlank() && n.length <= MAX_CALLER_NAME && !CONTROL_RE.containsMatchIn(n)

// Checks the value of each field that is present.
private fun memberErrors(b: Body): List<String> {
    val f = b.fields
    // Each rule fires only when its field is present, leaving absence to shapeErrors. takeIf
    // yields null for passing rules, and listOfNotNull drops those nulls. The last rule reads
    // reason even when it is absent, so durationSec without any reason is also an error.
    return listOfNotNull(
        "media must be audio or video".takeIf { f["media"] != null && b.str("media") !in CALL_MEDIA },
        "callerName must be 1..64 chars, one line".takeIf { f["callerName"] != null && !callerNameOk(b.str("callerName")) },
        "key must be 43 chars base64url (32 bytes)".takeIf { f["key"] != null && b.str("key")?.let { s -> CALL_KEY_RE.matches(s) } != true },
        "keyIndex must be an integer 0..15".takeIf { f["keyIndex"] != null && !b.isIntIn("keyIndex", 0..MAX_KEY_INDEX) },
        "reason is unknown".takeIf { f["reason"] != null && b.str("reason") !in CALL_END_REASONS },
        "durationSec must be an integer 0..86400".takeIf { f["durationSec"] != null && !b.isIntIn("durationSec", 0..MAX_DURATION_SEC) },
        "durationSec goes only with reason ended".takeIf { f["durationSec"] != null && b.str("reason") != "ended" },
    )
}

/**
 * Returns every error found, or an empty list when valid. v and callId are always checked. A
 * missing or unlisted kind ends the checks after those two, because there is no spec to compare
 * against.
 */
fun validateCall(b: Body): List<String> {
    val errs = mutableListOf<String>()
    if (b.v != 1) errs.add("v must be 1")
    if (b.str("callId")?.let { CALL_ID_RE.matches(it) } != true) errs.add("callId must be 22 chars base64url")
    val k = b.kind ?: return errs + "kind is unknown"
    val spec = CALL_FIELDS[k] ?: return errs + "kind is unknown"
    // Value checks cover all present fields whatever the kind, so a disallowed field with a bad
    // value gives two errors.
    return errs + shapeErrors(b, k, spec) + memberErrors(b)
}

// Seconds below a minute, whole minutes below an hour, else hours and minutes;
// negative input counts as zero.
fun callDuration(sec: Long): String {
    // Worked examples: 3725 gives "1 h 2 min", 125 gives "2 min", and -5 gives "0 s".
    val s = maxOf(0L, sec)
    return when {
        s < MINUTE_SEC -> "$s s"
        s < HOUR_SEC -> "${s / MINUTE_SEC} min"
        else -> "${s / HOUR_SEC} h ${(s % HOUR_SEC) / MINUTE_SEC} min"
    }
}

// Fallback text for a call message, or null for kinds that have none.
fun callFallback(b: Body): String? = when (b.kind) {
    "invite" -> {
        // A missing or blank name falls back to Someone.
        val name = b.str("callerName")?.trim()?.takeIf { it.isNotEmpty() } ?: "Someone"
        val media = if (b.str("media") == "video") "video calling" else "calling"
        "$name is $media you"
    }
    "end" -> when (b.str("reason")) {
        "ended" -> b.long("durationSec")?.let { "Call, ${callDuration(it)}" } ?: "Call ended"
        "declined" -> "Call declined"
        else -> "Missed call"
    }
    else -> null // key, answer and unknown kinds
}

// Only invites and missed-call ends warrant a push.
fun callShouldPush(b: Body): Boolean =
    b.kind == "invite" || (b.kind == "end" && b.str("reason") == "missed")

// Validates and encodes a call message; throws InvalidAgentMessage if it is invalid.
fun encodeCall(b: Body): EncodedAgentMessage {
    val errs = validateCall(b)
    if (errs.isNotEmpty()) throw InvalidAgentMessage("invalid call message: ${errs.joinToString("; ")}")
    // The fallback is null for answer and key. The payload is canonical(b.fields) encoded as UTF-8
    // bytes, matching the encoding parameter.
    return EncodedAgentMessage(ContentTypeCall, mapOf("encoding" to "utf-8"), callFallback(b), canonical(b.fields).encodeToByteArray())
}
