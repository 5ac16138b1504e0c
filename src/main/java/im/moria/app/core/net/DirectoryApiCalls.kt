/*
 * Wraps the home server's REST endpoints for claiming links and for setting up calls. Each method
 * builds a JSON body with kotlinx.serialization, sends it through call, which returns a status
 * code and a parsed JSON value, and turns that pair into its own result type. takeLink returns a
 * Taken, callToken returns a CallToken or throws CallServerException, and the ring-token and ring
 * methods return a Boolean.
 */
package im.moria.app.core.net

import im.moria.app.core.CallServerException
import im.moria.app.core.CallToken
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The home server's directory over REST.
 */
class DirectoryApi(
    private val baseUrl: String,
    private val token: String?,
) {

    // Links
    // --------------------------------------------------------------------------------------------------------------------------

    sealed interface Taken {
        /**
         * Returned only for a 200 whose body has a string "box"; that value is passed through
         * unchanged.
         */
        class Box(val box: String) : Taken
        object Gone : Taken
        object Pending : Taken
    }

    suspend fun takeLink(id: String, token: String): Taken {
        val (code, json) = call("POST", "/v1/links/$id/take", buildJsonObject { put("token", token) }.toString())
        return when (code) {
            // A 200 whose body is not an object, lacks "box", or holds JSON null there also
            // becomes Gone, so Gone covers both a missing link and an unusable answer.
            200 -> (json as? JsonObject)?.get("box")?.jsonPrimitive?.contentOrNull?.let { Taken.Box(it) } ?: Taken.Gone
            202 -> Taken.Pending
            else -> Taken.Gone
        }
    }

    // Calls — the call server
    // --------------------------------------------------------------------------------------------------------------------------

    /**
     * Ask the home server for a call-server token for a call ID. Throws [CallServerException] on a
     * server without calls (503), a rate limit (429), or when the request fails.
     */
    suspend fun callToken(callId: String): CallToken {
        val body = buildJsonObject { put("callId", callId) }.toString()
        // Any failure thrown by the request, save cancellation, becomes a CallServerException with
        // the generic message, so callers catch a single type.
        val (code, json) = try {
            call("POST", "/v1/calls/token", body = body, true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw CallServerException("Couldn't reach the call server. Check your connection and try again.")
        }
        // Both fields are read even for error codes; a missing or non-string field gives null.
        val url = (json as? JsonObject)?.get("url")?.jsonPrimitive?.contentOrNull
        val accessToken = (json as? JsonObject)?.get("token")?.jsonPrimitive?.contentOrNull
        // A 200 missing url or token counts as a failure and takes the generic else message.
        if (code != 200 || url == null || accessToken == null) {
            val message = when (code) {
                503 -> "Calls aren't set up on this server"
                429 -> "Too many calls from this account just now. Try again in a while."
                else -> "Couldn't reach the call server. Check your connection and try again."
            }
            throw CallServerException(message)
        }
        return CallToken(url, accessToken)
    }

    /**
     * Register this device's ring token with the home server. Returns `false` on any non-2xx.
     */
    suspend fun registerRingToken(token: String, env: String): Boolean {
        val body = buildJsonObject {
            put("token", token)
            put("env", env)
        }.toString()
        val (code, _) = call("POST", "/v1/calls/voip-token", body = body, true)
        // The range is inclusive, so 200 and 204 both return true.
        return code in 200..299
    }

    /**
     * Unregister this device's ring token. Returns `false` on any non-2xx.
     */
    suspend fun forgetRingToken(token: String): Boolean {
        // The ring token goes in the path, so no body is sent.
        val (code, _) = call("DELETE", "/v1/calls/voip-token/$token", null, true)
        return code in 200..299
    }

    /**
     * Fan a ring out to the given devices. The home server answers `202 Accepted`; returns `false`
     * on any other code.
     */
    suspend fun ring(callId: String, media: String, to: List<String>): Boolean {
        val body = buildJsonObject {
            put("callId", callId)
            put("media", media)
            // Devices go out as a JSON array of strings; an empty list sends an empty array.
            put("to", JsonArray(to.map { JsonPrimitive(it) }))
        }.toString()
        val (code, _) = call("POST", "/v1/calls/ring", body = body, true)
        // Only 202 counts, so even a 200 returns false.
        return code == 202
    }

}
