/*
 * Sends profile and passkey requests through a `call` helper that returns a status code and a
 * parsed JSON body. Profile updates send only the fields that are set, and passkey methods store,
 * look up and list locked blobs. Each method reduces the response to a simple result: a boolean,
 * null or an empty list.
 */
package im.moria.app.core.net

import im.moria.app.protocol.ProfileFields
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class DirectoryApi {

    suspend fun setPersonProfile(handle: String, f: ProfileFields?, photo: Pair<String, String>?): Boolean {
        val profile = buildJsonObject {
            put("kind", "person")
            // A field is written only when both the fields object and that value are non-null, so
            // unset values are left out instead of being sent as null.
            f?.name?.let { put("name", it) }; f?.about?.let { put("about", it) }; f?.pronouns?.let { put("pronouns", it) }
            f?.timeZone?.let { put("timeZone", it) }
            // An empty links list is left out entirely.
            f?.links?.takeIf { it.isNotEmpty() }?.let { l -> put("links", buildJsonArray { l.forEach { add(buildJsonObject { put("url", it.url); it.label?.let { la -> put("label", la) } }) } }) }
            f?.status?.let { put("status", buildJsonObject { put("text", it.text); it.until?.let { u -> put("until", u) } }) }
            // The photo is only sent together with profile fields.
            if (f != null) photo?.let { (u, s) -> put("photo", buildJsonObject { put("url", u); put("sha256", s) }) }
        }
        // The handle is lowercased in the path, so "Alice" and "alice" address the same entry; any
        // 2xx status counts as success.
        val r = call("PATCH", "/v1/handles/${handle.lowercase()}", buildJsonObject { put("profile", profile) }.toString(), auth = true)
        return r.first in 200..299
    }

    /** Stores the locked blob for a passkey credential; the label is cut to 64 characters. */
    suspend fun savePasskey(credentialId: String, locked: String, label: String): Boolean {
        val body = buildJsonObject { put("credentialId", credentialId); put("locked", locked); put("label", label.take(64)) }
        // Only 201 counts as saved, so a 200 response returns false.
        return call("POST", "/v1/passkeys", body.toString(), auth = true).first == 201
    }

    /** Returns the locked blob stored for this credential, or null if there is none. */
    suspend fun lookupPasskey(credentialId: String): String? {
        val r = call("POST", "/v1/passkeys/lookup", buildJsonObject { put("credentialId", credentialId) }.toString())
        if (r.first != 200) return null
        return (r.second as? JsonObject)?.get("locked")?.jsonPrimitive?.contentOrNull
    }

    class SavedPasskey(val credentialId: String, val label: String, val createdAt: Long)

    suspend fun passkeys(): List<SavedPasskey> {
        val (code, arr) = call("GET", "/v1/passkeys", auth = true)
        if (code != 200) return emptyList()
        /**
         * A body that is not an array yields an empty list, and entries that are not objects are
         * skipped.
         */
        return (arr as? JsonArray ?: JsonArray(emptyList())).mapNotNull {
            val o = it as? JsonObject ?: return@mapNotNull null
            // A missing label falls back to "Passkey", and a missing or non-numeric createdAt
            // becomes 0.
            SavedPasskey(o["credentialId"]!!.jsonPrimitive.content, o["label"]?.jsonPrimitive?.contentOrNull ?: "Passkey", o["createdAt"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L)
        }
    }

}
