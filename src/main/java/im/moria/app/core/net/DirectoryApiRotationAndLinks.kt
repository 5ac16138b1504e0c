package im.moria.app.core.net

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class DirectoryApi(private val transport: NetTransport) {
    /**
     * Counts reported by the server after a rotation; either is 0 when the response omits it or
     * holds a non-integer.
     */
    class Rotated(val handles: Int, val passkeysRemoved: Int)

    class LinkCreated(val id: String, val readToken: String, val expiresAt: Long)

    suspend fun deletePasskey(credentialId: String): Boolean {
        /**
         * Only the status code is used and the payload is ignored, so any 2xx counts as success.
         */
        val code = call("DELETE", "/v1/passkeys/$credentialId", signed = true).first
        return code in 200..299
    }

    /**
     * Re-bind the account to a new key. `signWithNewKey` signs the rotation message with the new key.
     * Returns null unless the server answers 200.
     */
    suspend fun rotateAccount(newAddress: String, signWithNewKey: suspend (String) -> String): Rotated? {
        // Reads an integer field of the response, 0 when missing
        fun intField(o: JsonObject?, k: String): Int {
            // A value such as "7" or the number 7 gives 7. A missing key, a JSON null or
            // non-numeric text falls back to 0.
            return o?.get(k)?.jsonPrimitive?.content?.toIntOrNull() ?: 0
        }

        // The same timestamp goes into the signed rotation message and into the request, so both
        // carry one value.
        val ts = currentTimeMillis()
        // Both addresses are lowercased before signing, so the signed message and the body use
        // identical text.
        val oldAddr = transport.address().lowercase()
        val newAddr = newAddress.lowercase()
        val sig = signWithNewKey(rotationMessage(oldAddr, newAddr, ts))
        val body = buildJsonObject { put("newAddress", newAddr); put("signature", sig) }.toString()
        // The request is signed as usual, and the body also carries the new key's signature over
        // the rotation message.
        val (code, payload) = call("POST", "/v1/account/rotate", body, signed = true, ts = ts)
        val o = payload as? JsonObject
        return if (code == 200) Rotated(intField(o, "handles"), intField(o, "passkeysRemoved")) else null
    }

    /** Create a one-time link slot for a requesting device. Returns null unless the server answers 201. */
    suspend fun createLink(device: String): LinkCreated? {
        // Labels longer than 64 characters are cut to their first 64; shorter ones pass unchanged.
        val body = buildJsonObject { put("device", device.take(64)) }.toString()
        val (code, payload) = call("POST", "/v1/links", body)
        val o = payload as? JsonObject
        return if (code == 201 && o != null)
            // On a 201 response, a missing id, readToken or expiresAt throws instead of returning
            // null.
            LinkCreated(o["id"]!!.jsonPrimitive.content, o["readToken"]!!.jsonPrimitive.content,
                o["expiresAt"]!!.jsonPrimitive.content.toLong()) else null
    }

    /** The requesting device reads a link's device label, or null once used or on failure. */
    suspend fun linkDevice(id: String): String? {
        val (code, payload) = call("GET", "/v1/links/$id")
        if (code != 200) return null
        // Both a boolean true and the string "true" have content "true", so either marks the link
        // as used.
        if ((payload as? JsonObject)?.get("used")?.jsonPrimitive?.content == "true") return null
        return (payload as JsonObject)["device"]?.jsonPrimitive?.contentOrNull
    }

    /** Approving device deposits the box into the link. Returns true when the server answers 204. */
    suspend fun putLinkBox(id: String, box: String): Boolean {
        val body = buildJsonObject { put("box", box) }.toString()
        val (code, _) = call("POST", "/v1/links/$id/box", body)
        return code == 204
    }
}
