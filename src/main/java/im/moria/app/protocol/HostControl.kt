/*
 * Builds host-control request messages as canonical JSON and reads the host's JSON replies,
 * including card-signing results. Requests go out through encodeHostControlRequest. Reply text
 * goes to parseHostReply, and its result element is then read by parseCardsToSign or
 * parseCardsSigned. The parsers are lenient: a wrong shape gives null, an empty collection or a
 * skipped entry instead of an exception.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

val ContentTypeHostControl = ContentTypeId("moria.im", "host-control", 1, 0)

/**
 * Each string value becomes a JSON string primitive, and an empty map becomes null, so no "args"
 * field is written.
 */
fun encodeHostControlRequest(
    id: String,
    cmd: String,
    args: Map<String, String> = emptyMap(),
): EncodedAgentMessage = encodeHostControlRequest(id, cmd, args.takeIf { it.isNotEmpty() }?.mapValues { JsonPrimitive(it.value) }?.let(::JsonObject))

fun encodeHostControlRequest(id: String, cmd: String, args: JsonObject?): EncodedAgentMessage {
    val fields = buildMap<String, JsonElement> {
        put("v", JsonPrimitive(1))
        put("kind", JsonPrimitive("request"))
        put("id", JsonPrimitive(id))
        put("cmd", JsonPrimitive(cmd))
        // Empty argument objects are left out of the request entirely.
        args?.takeIf { it.isNotEmpty() }?.let { put("args", it) }
    }
    // The body is the canonical text of the request, encoded as UTF-8 bytes to match the declared
    // encoding parameter.
    return EncodedAgentMessage(ContentTypeHostControl, mapOf("encoding" to "utf-8"), null, canonical(JsonObject(fields)).encodeToByteArray())
}

fun parseCardsToSign(result: JsonElement?): List<CardToSign> {
    // A result that is not an object, or has no "cards" array, gives an empty list.
    val cards = (result as? JsonObject)?.get("cards") as? JsonArray ?: return emptyList()
    return cards.mapNotNull { card ->
        val obj = card as? JsonObject ?: return@mapNotNull null
        // A card whose name or message is missing, JSON null or not a primitive is dropped without
        // notice.
        val name = (obj["name"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
        val message = (obj["message"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
        CardToSign(name, message)
    }
}

fun parseCardsSigned(result: JsonElement?): CardsSigned {
    val obj = result as? JsonObject
    return CardsSigned(
        updated = (obj?.get("updated") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty(),
        refused = (obj?.get("refused") as? JsonArray)
            ?.mapNotNull { refused ->
                val refObj = refused as? JsonObject ?: return@mapNotNull null
                val name = (refObj["name"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                // A refusal without an error string is recorded as "refused". With duplicate
                // names, toMap keeps the last entry.
                name to ((refObj["error"] as? JsonPrimitive)?.contentOrNull ?: "refused")
            }
            ?.toMap()
            .orEmpty(),
    )
}

// Returns null for malformed text, non-response messages, or replies missing id/ok.
fun parseHostReply(text: String): HostReply? {
    val obj = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
    if ((obj["kind"] as? JsonPrimitive)?.contentOrNull != "response") return null
    return HostReply(
        id = (obj["id"] as? JsonPrimitive)?.contentOrNull ?: return null,
        ok = (obj["ok"] as? JsonPrimitive)?.booleanOrNull ?: return null,
        result = obj["result"],
        error = (obj["error"] as? JsonPrimitive)?.contentOrNull,
    )
}

/** A host's answer to a request [id]: `ok` with a [result], or an [error]. */
data class HostReply(val id: String, val ok: Boolean, val result: JsonElement?, val error: String?)

data class CardToSign(val name: String, val message: String)

/** Cards the host signed, and the refused ones by name with the reason. */
data class CardsSigned(val updated: List<String>, val refused: Map<String, String>)
