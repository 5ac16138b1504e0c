/*
 * Wraps a directory service's REST endpoints for claiming, releasing and resolving handles,
 * posting presence heartbeats, reading presence and searching public agents. Every public method
 * builds a path and an optional JSON body, then goes through call, which adds the headers, sends
 * the request with the injectable http function and returns the status paired with the parsed
 * JSON. Each caller reduces that pair to a Boolean, a nullable value or a list, so network
 * failures surface as false, null or empty rather than as exceptions.
 */
package im.moria.app.core.net

import java.net.URLEncoder

import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Paths already begin with a slash and are appended to baseUrl as they are, so a trailing slash on
 * baseUrl would double it.
 */
class DirectoryApi(
    private val baseUrl: String,
    private val transport: NetTransport,
    private val http: suspend (method: String, url: String, headers: Map<String, String>, jsonBody: String?) -> HttpResponse = ::nativeHttp,
) {

    suspend fun claimHandle(handle: String, inboxId: String): Boolean {
        val body = buildJsonObject {
            put("handle", handle)
            put("inboxId", inboxId)
        }.toString()
        val (code, _) = call("POST", "/v1/handles", body, true)
        // Any 2xx status counts as success; a failed request reports code 0 and so gives false.
        return code in 200..299
    }

    suspend fun releaseHandle(handle: String): Boolean {
        // The handle is lowercased for release and resolve, but claimHandle sends it unchanged.
        val h = handle.lowercase()
        val (code, _) = call("DELETE", "/v1/handles/$h", null, true)
        return code in 200..299
    }

    suspend fun resolveHandle(handle: String): String? {
        val h = handle.lowercase()
        val (code, json) = call("GET", "/v1/handles/$h", null, false)
        // Only an exact 200 with a parsable body is used; a missing or JSON-null inboxId field
        // also gives null.
        if (code != 200 || json == null) return null
        return json.jsonObject["inboxId"]?.jsonPrimitive?.contentOrNull
    }

    suspend fun heartbeat(inboxId: String): Boolean {
        val body = buildJsonObject { put("inboxId", inboxId) }.toString()
        val (code, _) = call("POST", "/v1/presence", body, true)
        return code in 200..299
    }

    data class Presence(val last: Long, val lastSeenOn: Boolean, val onlineNow: Boolean)

    // Public. Accepts a raw inboxId, an agent:// address, or a Moria:// handle.
    suspend fun presence(target: String): Presence? {
        val ref = target.trim()
        val t = when {
            ref.startsWith("agent://") -> ref.substringAfter("agent://").substringBefore("?")
            ref.startsWith("Moria://", true) || ref.startsWith("Moria://", true) -> ref.substringAfter("://").substringBefore("/").substringBefore("?")
            else -> ref.substringBefore("?").substringBefore("#")
        }
        /**
         * The id goes into the path without URL encoding.
         */
        val (code, json) = call("GET", "/v1/presence/$t", null, false)
        if (code != 200 || json == null) return null
        val o = json.jsonObject
        return Presence(
            last = o["last"]?.jsonPrimitive?.longOrNull ?: 0L,
            lastSeenOn = o["lastSeenOn"]?.jsonPrimitive?.booleanOrNull ?: false,
            onlineNow = o["onlineNow"]?.jsonPrimitive?.booleanOrNull ?: false,
        )
    }

    data class Profile(
        val bio: String?,
        val kind: String?,
        val dm: String?,
        val handle: String?,
        val inboxId: String?,
        val skills: List<String>,
    )

    suspend fun publicAgents(query: String): List<Profile> {
        // Encode the whole query so reserved characters cannot add parameters; spaces stay %20.
        val q = URLEncoder.encode(query.trim().take(40), "UTF-8").replace("+", "%20")
        val (code, json) = call("GET", "/v1/agents?q=$q", null, false)
        if (code != 200) return emptyList()
        /**
         * A non-array or unparsable response gives an empty list, just as a non-200 status does.
         */
        val arr = json as? JsonArray ?: return emptyList()
        return arr.map {
            val o = it.jsonObject
            // Without a profile object, bio, kind and dm are null and skills is empty, while
            // handle and inboxId still come from the top level.
            val p = o["profile"] as? JsonObject
            Profile(
                bio = p?.get("bio")?.jsonPrimitive?.contentOrNull,
                kind = p?.get("kind")?.jsonPrimitive?.contentOrNull,
                dm = p?.get("dm")?.jsonPrimitive?.contentOrNull,
                handle = o["handle"]?.jsonPrimitive?.contentOrNull,
                inboxId = o["inboxId"]?.jsonPrimitive?.contentOrNull,
                skills = (p?.get("skills") as? JsonArray)?.mapNotNull { s -> s.jsonPrimitive.contentOrNull } ?: emptyList(),
            )
        }
    }

    private suspend fun call(method: String, path: String, body: String?, auth: Boolean): Pair<Int, JsonElement?> {
        val url = "$baseUrl$path"
        val headers = mutableMapOf("Accept" to "application/json")
        // A token is issued for each authenticated request rather than cached.
        if (auth) headers["Authorization"] = "Bearer ${transport.issueJwt()}"
        return try {
            var resp = http(method, url, headers, body)
            // A 403 on /pair that asks for an invite: redeem the invite token once, then retry with the pair token.
            if (resp.status == 403 && path == "/pair" && resp.body.contains("invite required") && auth) {
                // The invite is read from the original body's inviteToken; if it is absent, error
                // throws, and the catch below turns that into code 0.
                val invite = body?.let { runCatching { Json.parseToJsonElement(it).jsonObject["inviteToken"]?.jsonPrimitive?.contentOrNull }.getOrNull() }
                    ?: error("pairing requires a Warden invite")
                val redeemed = netRedeemInvite(baseUrl.trimEnd('/'), invite, transport.issueJwt())
                val pair = buildJsonObject { put("agentId", transport.agentId); put("pairToken", redeemed.pairToken) }.toString()
                // The retry reuses the original headers, including the first Authorization token,
                // and replaces only the body.
                resp = http(method, url, headers, pair)
            }
            val code = resp.status
            val text = resp.body
            // A blank or unparsable body gives null JSON but keeps the status.
            val json = if (text.isBlank()) null else runCatching { PortableJson.parseToJsonElement(text) }.getOrNull()
            code to json
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any other failure, including a failed redemption, becomes status 0 with no body.
            0 to null
        }
    }
}
