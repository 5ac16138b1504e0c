/*
 * Turns a problem report into a JSON body with payload, then send posts that body through an
 * injected HTTP function and maps the outcome onto a Result carrying a message for the user. The
 * two steps are independent: callers build the body first and pass it in, and nothing is kept
 * between calls.
 */
package im.moria.app.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Builds an in-app problem report for POST /v1/reports and sends it.
 *
 * The payload is the report kind, the message, optional details, the
 * platform name and the app version. Nothing in it identifies the user.
 */
object Reports {
    const val MAX_TEXT = 4_000
    const val MAX_DETAILS = 20_000

    fun payload(
        text: String,
        details: String?,
        crashAttached: Boolean,
        platform: String,
        version: String,
    ): String = buildJsonObject {
        put("kind", if (crashAttached) "crash" else "problem")
        // Trimming happens before truncation, so surrounding whitespace never uses up the
        // 4,000-character limit.
        put("text", text.trim().take(MAX_TEXT))
        // Blank details are left out entirely, while non-blank ones are kept untrimmed.
        if (!details.isNullOrBlank()) put("details", details.take(MAX_DETAILS))
        put("platform", platform)
        put("version", version.take(32))
    }.toString()

    sealed interface Result {
        class Sent(val id: String?) : Result
        class Failed(val message: String) : Result
    }

    /** POST via the injected HTTP call: (url, body) → (status, body). */
    suspend fun send(
        directory: String?,
        body: String,
        post: suspend (url: String, body: String) -> Pair<Int, String>,
    ): Result {
        // With no directory, post is never called.
        if (directory == null) return Result.Failed("Reports can't be sent from the demo.")
        val (status, body) = try {
            // Trailing slashes are stripped so a directory ending in "/" still gets a single slash
            // before v1.
            post("${directory.trimEnd('/')}/v1/reports", body)
        } catch (e: Throwable) {
            return Result.Failed("Couldn't reach Moria. Check your connection and try again.")
        }
        // From here, body is the response text. A 2xx counts as sent even when the response is not
        // a JSON object or has no id; the id is then null. 429 must come before the 400..499 range
        // because when takes the first match, so a 404 gets the shorten message and a 429 gets the
        // rate message.
        return when (status) {
            in 200..299 -> Result.Sent(runCatching {
                (Json.parseToJsonElement(body) as JsonObject)
                    .get("id")?.jsonPrimitive?.contentOrNull
            }.getOrNull())
            429 -> Result.Failed(
                "Too many reports were sent from this network in the last hour. " +
                    "Please try again later.",
            )
            in 400..499 -> Result.Failed(
                "The report wasn't accepted. Try making it shorter.",
            )
            else -> Result.Failed(
                "Moria couldn't take the report right now. Please try again later.",
            )
        }
    }
}
