/*
 * Builds the invite JSON and derives a box key from a hex secret. invitePayload keeps only the
 * chosen chats that are available, each once and in first-seen order. For example, chosen a, b, a,
 * x with a and b available gives groups a, b. With none available, it throws after the string is
 * built.
 */
package im.moria.app.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The invite's JSON: the role, the chosen chats that are available (at least one, without
 * duplicates), the project and the emoji.
 */
fun invitePayload(
    role: String,
    chosen: List<String>,
    available: Collection<String>,
    project: String,
    emoji: String,
) = buildJsonObject {
    put("role", role)
    put("groups", JsonArray(
        chosen.filter { it in available }.distinct().map(::JsonPrimitive)))
    put("project", project)
    put("emoji", emoji)
}.toString().also {
    require(chosen.any { it in available }) { "Choose at least one chat." }
}

/** sha256 of the secret's bytes, given as hex. */
fun boxKeyFor(secretHex: String): String =
    sha256HexOfBytes(secretHex.chunked(2).map { it.toInt(16) })
