/*
 * Wraps a directory HTTP service. Every request goes through the private call helper, which builds
 * JSON headers, optionally signs the request with the transport's address and signature, sends it
 * through the injected http function, and returns the status with a leniently parsed JSON body.
 * The nested classes are plain holders for directory results. The companion's readers pull fields
 * out of JSON objects that may be null.
 */
package im.moria.app.core.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class DirectoryApi(
    private val baseUrl: String,
    private val transport: NetTransport,
    private val http: suspend (method: String, url: String, headers: Map<String, String>, body: String?) -> HttpResponse,
) {
    // True only when /healthz answers 200 with "calls": "true"; any failure reads as "no".
    suspend fun callsAvailable(): Boolean = runCatching {
        val (s, body) = call("GET", "/healthz")
        // A body that is not a JSON object, or that lacks "calls", yields false even with status
        // 200.
        s == 200 && (body as? JsonObject)?.get("calls")?.jsonPrimitive?.contentOrNull == "true"
    }.getOrDefault(false)

    /**
     * Returns the status and the parsed body. The body is null when it is blank or not valid JSON,
     * so callers must check both parts.
     */
    private suspend fun call(
        method: String,
        path: String,
        body: String? = null,
        signed: Boolean = false,
        ts: Long = currentTimeMillis(),
    ): Pair<Int, JsonElement?> {
        val raw = body ?: ""
        val headers = HashMap<String, String>().apply {
            put("content-type", "application/json")
            if (signed) {
                // The timestamp is signed and also sent in its own header, and both come from the
                // same ts, so they always agree. The hash covers the body, or raw when there is no
                // body.
                val msg = "moria api v1\n${method.uppercase()} $path\n$ts\n${sha256Hex(raw)}"
                put("x-moria-address", transport.address())
                put("x-moria-timestamp", ts.toString())
                put("x-moria-signature", await { transport.signPersonal(msg, it) })
            }
        }
        // Trimming stops a base that ends in '/' from doubling the slash before a path such as
        // "/healthz".
        val resp = http(method, baseUrl.trimEnd('/') + path, headers, body)
        val parsed = if (resp.body.isBlank()) null else runCatching { Json.parseToJsonElement(resp.body) }.getOrNull()
        return resp.status to parsed
    }

    class Enrollment(
        val id: String,
        val status: String,
        val sas: List<String>,
        val name: String?,
        val runtime: String?,
        val model: String?,
        val inboxId: String?,
        val egress: String?,
        val host: String?,
        val bio: String? = null,
    )
    class Uploaded(val url: String, val size: Long)
    class Profile(
        val bio: String?,
        val kind: String?,
        val dm: String?,
        val handle: String? = null,
        val inboxId: String? = null,
        val skills: List<String> = emptyList(),
    )
    // Counts reported after an account rotation: handles affected and passkeys removed.
    class Rotated(
        val handles: Int,
        val passkeysRemoved: Int,
    )
    class LinkCreated(
        val id: String,
        val readToken: String,
        val expiresAt: Long,
    )
    // The expanded profile of a handle, plus the inbox it belongs to.
    class HandleInfo(
        val handle: String,
        val inboxId: String,
        val profile: Profile?,
        val card: JsonObject?,
    )
    class Join(
        val id: String,
        val inviteId: String,
        val inboxId: String,
        val name: String?,
        val payload: String,
    )
    class SavedPasskey(
        val credentialId: String,
        val label: String,
        val createdAt: Long,
    )

    /**
     * These are the three outcomes of a take: a box string, gone, or still pending.
     */
    sealed interface Taken {
        class Box(val box: String) : Taken
        object Gone : Taken
        object Pending : Taken
    }

    // Field readers for JSON objects: a string (or null) and an integer (0 when missing or not a number).
    companion object {
        private fun JsonObject?.str(k: String): String? = this?.get(k)?.jsonPrimitive?.contentOrNull
        private fun JsonObject?.num(k: String): Int = this?.get(k)?.jsonPrimitive?.content?.toIntOrNull() ?: 0
    }
}
