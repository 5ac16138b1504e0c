/*
 * Wraps the directory's enrollment, invite and join endpoints. Each method builds a JSON body
 * where needed, sends it through call, and reads back the status code and parsed JSON. An
 * unexpected status gives an empty list, false or null rather than an exception.
 */
package im.moria.app.core.net

import kotlinx.serialization.json.*

class DirectoryApi {

    suspend fun pendingEnrollments(): List<Enrollment> {
        val (code, json) = call("GET", "/v1/enrollments?status=pending", null, true)
        // Any status other than 200, or a body that is not an array, gives an empty list; elements
        // without id or status still throw.
        if (code != 200 || json !is JsonArray) return emptyList()
        return json.map { el ->
            val o = el.jsonObject
            val d = o["profileDraft"] as? JsonObject
            // A missing draft, missing key or JSON null all become "", so every profile field is
            // non-null.
            fun s(k: String) = d?.get(k)?.jsonPrimitive?.contentOrNull.orEmpty()
            Enrollment(
                o["id"]!!.jsonPrimitive.content,
                o["status"]!!.jsonPrimitive.content,
                (o["sas"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList(),
                s("name"), s("runtime"), s("model"),
                s("inboxId"), s("egress"), s("host"), s("bio"),
            )
        }
    }

    /** Posts the decision with its grant; true on any 2xx response. */
    suspend fun decide(
        id: String, decision: String, groups: List<String>, operator: String, card: JsonObject? = null,
    ): Boolean {
        val body = buildJsonObject {
            put("decision", decision)
            putJsonObject("grant") {
                put("groups", JsonArray(groups.map { JsonPrimitive(it) }))
                // commandsFrom is always "owner" whatever the caller passes; card is only added
                // when one is given.
                put("commandsFrom", "owner")
                put("operator", operator)
                card?.let { put("card", it) }
            }
        }.toString()
        val (code, _) = call("POST", "/v1/enrollments/$id/decision", body, true)
        // For example, 204 counts as success while 409 does not.
        return code in 200..299
    }

    suspend fun createInvite(payload: String): String? {
        // A 201 response carries the enroll URL in `url`.
        val body = buildJsonObject { put("payload", payload); put("maxUses", 1) }.toString()
        val (code, json) = call("POST", "/v1/invites", body, true)
        // Only 201 counts: a 200 returns null, and a 201 without a url field throws.
        return if (code == 201) json!!.jsonObject["url"]!!.jsonPrimitive.content else null
    }

    suspend fun redeemInvite(id: String, inboxId: String, name: String): String? {
        val body = buildJsonObject { put("inboxId", inboxId); put("name", name) }.toString()
        // Uses the default auth setting; only a 200 yields the payload.
        val (code, json) = call("POST", "/v1/invites/$id/redeem", body)
        return if (code == 200) json?.jsonObject?.get("payload")?.jsonPrimitive?.contentOrNull else null
    }

    suspend fun pendingJoins(): List<Join> {
        val (code, json) = call("GET", "/v1/joins?status=pending", null, true)
        if (code != 200 || json !is JsonArray) return emptyList()
        return json.map { el ->
            val o = el.jsonObject
            Join(
                o["id"]!!.jsonPrimitive.content,
                o["inviteId"]?.jsonPrimitive?.contentOrNull ?: "",
                o["inboxId"]!!.jsonPrimitive.content,
                o["name"]?.jsonPrimitive?.contentOrNull,
                o["payload"]!!.jsonPrimitive.content,
            )
        }
    }
}
