/*
 * Decodes the text of a presence message into a Presence, or null when the signal must be ignored.
 * The payload must be a JSON object with v equal to 1 and a state of typing or idle. A bad ttlMs
 * rejects the whole signal, while malformed optional fields fall back to their defaults.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

val ContentTypePresence = ContentTypeId("moria.im", "presence", 1, 0)

/** Default and maximum `ttlMs` of a presence signal. */
const val PRESENCE_TTL_MS = 30_000

/** A decoded `moria.im/presence@1.0` payload: a transient TYPING/IDLE signal. */
data class Presence(
    val state: String,
    /** The signal's time-to-live; [PRESENCE_TTL_MS] when the payload has none. */
    val ttlMs: Int,
    /** The delivery stage (`received`/`working`); null on a bare signal or an IDLE one. */
    val stage: String? = null,
    /** Start time; null when absent or not positive. */
    val startedAt: Long? = null,
    /** Queued count, clamped to 0..99. */
    val queued: Int = 0,
)

/** Decodes the payload text of a `moria.im/presence@1.0` message. Tolerant: any invalid
 *  payload is treated as absent — never thrown. */
fun parsePresence(text: String): Presence? {
    /**
     * Malformed JSON and a non-object top level, such as an array, both end as null here.
     */
    val obj = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
        ?: return null
    if ((obj["v"] as? JsonPrimitive)?.intOrNull != 1) return null
    val state = (obj["state"] as? JsonPrimitive)?.contentOrNull?.takeIf { it == "typing" || it == "idle" }
        ?: return null
    val ttlElement = obj["ttlMs"]
    val ttlMs =
        if (ttlElement == null) {
            PRESENCE_TTL_MS
        } else {
            val prim = ttlElement as? JsonPrimitive
            // A quoted number such as "5000" is rejected, because intOrNull would otherwise parse
            // the string's content.
            if (prim == null || prim.isString) return null
            val ttl = prim.intOrNull
            // For example, 0 or 45000 rejects the whole signal, unlike the optional fields below.
            if (ttl == null || ttl !in 1..PRESENCE_TTL_MS) return null
            ttl
        }
    // Unknown/malformed optional fields are treated as absent, not as failure — the
    // signal degrades to plain typing instead of vanishing.
    val stage =
        (obj["stage"] as? JsonPrimitive)?.contentOrNull?.takeIf {
            // A valid stage is still dropped when the state is idle.
            state == "typing" && (it == "received" || it == "working")
        }
    val startedAt =
        (obj["startedAt"] as? JsonPrimitive)
            ?.takeIf { !it.isString }?.longOrNull?.takeIf { it > 0 }
    val queued =
        (obj["queued"] as? JsonPrimitive)
            ?.takeIf { !it.isString }?.intOrNull?.coerceIn(0, 99) ?: 0
    return Presence(state, ttlMs, stage, startedAt, queued)
}
