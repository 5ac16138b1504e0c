/*
 * Queries a handle directory and turns its JSON replies into Kotlin values. profileOf and lookup
 * read the same per-handle endpoint: the first keeps only the profile, and the second also
 * requires an inbox id and takes the card from inside the profile. handleOf maps an inbox back to
 * its handle, and createEnrollment posts an authenticated request. Each method checks the status
 * code first and returns null when it does not match.
 */
package im.moria.app.core.net

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.content
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class DirectoryApi {
    /** A directory entry: the handle, its inbox, its profile, and the card
     *  embedded in the profile, if any. */
    class HandleInfo(
        val handle: String,
        val inboxId: String,
        val profile: Profile?,
        /** The card as published in the profile, or null when there is none.
         *  Passed through unverified. */
        val card: JsonObject?,
    )

    /** Look up a `@name` handle's profile. */
    suspend fun profileOf(handle: String): Profile? {
        val (code, json) = call("GET", "/v1/handles/${handle.lowercase()}")
        if (code != 200) return null
        /**
         * A missing or non-object profile gives null, as any non-200 status does.
         */
        val p = json?.jsonObject?.get("profile") as? JsonObject ?: return null
        return Profile(
            bio = p["bio"]?.jsonPrimitive?.contentOrNull,
            kind = p["kind"]?.jsonPrimitive?.contentOrNull,
            dm = p["dm"]?.jsonPrimitive?.contentOrNull,
            skills = (p["skills"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }
                ?: emptyList(),
        )
    }

    /** Resolve a `@name` to its full entry with one GET. The card, when
     *  present, is returned raw and is not verified here. */
    suspend fun lookup(handle: String): HandleInfo? {
        val (code, json) = call("GET", "/v1/handles/${handle.lowercase()}")
        if (code != 200) return null
        val o = json as? JsonObject ?: return null
        // Without inboxId the whole entry is null. A missing profile only leaves profile and card
        // null.
        val inbox = o["inboxId"]?.jsonPrimitive?.contentOrNull ?: return null
        val p = o["profile"] as? JsonObject
        val profile = p?.let {
            Profile(
                bio = it["bio"]?.jsonPrimitive?.contentOrNull,
                kind = it["kind"]?.jsonPrimitive?.contentOrNull,
                dm = it["dm"]?.jsonPrimitive?.contentOrNull,
                skills = (it["skills"] as? JsonArray)
                    ?.mapNotNull { s -> s.jsonPrimitive.contentOrNull } ?: emptyList(),
            )
        }
        // The card is read only from inside the profile object, never from the top level.
        val card = p?.get("card") as? JsonObject
        return HandleInfo(handle.lowercase(), inbox, profile, card)
    }

    /** A contact's claimed handle, or null. */
    suspend fun handleOf(inboxId: String): String? {
        val (code, json) = call("GET", "/v1/inboxes/$inboxId/handle")
        // Any status other than 200 yields null, even if a body came back.
        return if (code == 200) json?.jsonObject?.get("handle")?.jsonPrimitive?.contentOrNull else null
    }

    /** Create a 15-minute enrollment for the project tag.
     *  Returns (enrollment id, token), or null. */
    suspend fun createEnrollment(projectTag: String): Pair<String, String>? {
        // ttlSec 900 is 15 × 60 seconds, the 15 minutes named above.
        val payload = buildJsonObject { put("projectTag", projectTag); put("ttlSec", 900) }.toString()
        val (code, json) = call("POST", "/v1/enrollments", payload, auth = true)
        if (code != 201) return null
        // After a 201, the body and its id and token fields must be present. The !! operators
        // throw rather than return null.
        val o = json!!.jsonObject
        return Pair(o["id"]!!.jsonPrimitive.content, o["token"]!!.jsonPrimitive.content)
    }
}
