/*
 * Converts reaction bodies between JSON text and Reaction values, and folds timestamped reaction
 * events into per-message emoji tallies. parseReaction rejects anything outside the exact v1
 * shape, so foldReactions skips events whose reaction is null. encodeReaction writes the same four
 * keys the parser requires, so a reaction within the length limits parses back with the same
 * fields.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** Reaction body: add or remove one emoji on a prior message (content type moria.im/reaction/1.0).
 *  Wire form: {"v":1,"ref":"<message id>","emoji":"<emoji>","action":"add"|"remove"}. */
val ContentTypeReaction: ContentTypeId = ContentTypeId("moria.im", "reaction", 1, 0)

private const val MAX_REF = 256

private const val MAX_EMOJI = 32

private val SPACE_OR_CONTROL = "[\\s\\p{Cc}]".toRegex()

/** Strict parse: a body is a well-formed v1 reaction, or the result is null. */
fun parseReaction(text: String): Reaction? {
    val o = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
    // The value of "v" must be a JSON number equal to 1. The string "1" fails, and so does 1.0,
    // because intOrNull yields null for it.
    val v1 = o?.get("v")?.let { it is JsonPrimitive && !it.isString && it.intOrNull == 1 } == true
    val ref = o?.reactionString("ref")?.takeIf { it.length in 1..MAX_REF }
    // Any whitespace or control character rejects the emoji, so "👍 " fails. Length counts UTF-16
    // units, so a single emoji can take two or more of the 32.
    val emoji = o?.reactionString("emoji")?.takeIf { it.length in 1..MAX_EMOJI && SPACE_OR_CONTROL.find(it) == null }
    val add = when (o?.reactionString("action")) {
        "add" -> true
        "remove" -> false
        else -> null
    }
    return if (v1 && ref != null && emoji != null && add != null) Reaction(ref, emoji, add) else null
}

/** Encodes a reaction with its keys in sorted order. */
fun encodeReaction(r: Reaction): String =
    """{"action":${JsonPrimitive(if (r.add) "add" else "remove")},"emoji":${JsonPrimitive(r.emoji)},"ref":${
        JsonPrimitive(r.ref)
    },"v":1}"""

/** Fold events into per-target counts. Events are applied in (sentAt, id) order so the same events
 *  fold identically everywhere. Only emoji with at least one sender are emitted, ordered by their
 *  earliest surviving add. */
fun foldReactions(events: List<ReactionEvent>): Map<String, List<ReactionCount>> {
    // Each sender maps to the sequence number of their latest add; a remove drops the sender, so a
    // later re-add moves them to the end.
    val state = LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, Int>>>()
    // A single counter is shared across all refs and emoji, and only adds advance it, giving one
    // global order of adds.
    var n = 0
    for (e in events.sortedWith(compareBy<ReactionEvent> { it.sentAt }.thenBy { it.id })) {
        val r = e.reaction ?: continue
        val emojis = state.getOrPut(r.ref) { LinkedHashMap() }
        val adders = emojis.getOrPut(r.emoji) { LinkedHashMap() }
        // Removing first means a repeated add refreshes the sender's position instead of counting
        // them twice. A remove from a sender who never added changes nothing.
        adders.remove(e.sender)
        // Example: A adds 👍 (0), B adds 👍 (1), A removes, then A adds again (2); the senders come
        // out as B, A.
        if (r.add) adders[e.sender] = n++
    }
    return buildMap<String, List<ReactionCount>> {
        for ((ref, emojis) in state) {
            // Empty sender maps are filtered out first, so the min() call below never meets an
            // empty collection.
            val counts = emojis
                .filterValues { it.isNotEmpty() }
                // Emoji order: the earliest surviving add of each emoji.
                .entries.sortedBy { (_, adders) -> adders.values.min() }
                .map { (emoji, adders) -> ReactionCount(emoji, adders.keys.toList()) }
            // A target whose reactions were all removed is left out of the result.
            if (counts.isNotEmpty()) put(ref, counts)
        }
    }
}

private fun JsonObject.reactionString(key: String): String? {
    val p = this[key] as? JsonPrimitive ?: return null
    // Only JSON strings count; a number, boolean or null under the key yields null.
    return p.contentOrNull?.takeIf { p.isString }
}

data class Reaction(val ref: String, val emoji: String, val add: Boolean)

/** A received reaction message; [reaction] is null when it did not parse. */
data class ReactionEvent(val id: String, val sender: String, val sentAt: Long, val reaction: Reaction?)

/** One emoji on a message and who put it there, in order. */
data class ReactionCount(val emoji: String, val senders: List<String>)
