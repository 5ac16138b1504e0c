/*
 * Checks a beta invite request, builds its JSON and posts it to a directory, then maps the reply
 * to a message for the user. The caller checks the email with isValidEmail, maps the platform
 * through source and builds the body with payload. It then passes that body to send together with
 * its own post function, which returns a status code and a response body.
 */
package im.moria.app.core

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Requests for a beta invite: validation, the JSON payload, and sending it to the directory. */
object BetaRequests {
    const val MAX_NAME = 100
    const val MAX_EMAIL = 200

    /** The retention promise. */
    const val COPY =
        "We'll email you an invite from Apple's TestFlight. We keep your email only until we've " +
            "invited you, then delete it."

    const val SENT = "Thanks. We'll email you an invite from Apple's TestFlight."
    const val DEMO = "Not available in the demo."

    private val sources = setOf("android", "mac", "linux", "windows")

    sealed interface Result {
        data object Sent : Result
        class Failed(val message: String) : Result
    }

    /** The platform if it is one a beta request accepts, else null. */
    fun source(usagePlatform: String): String? = usagePlatform.takeIf { it in sources }

    fun isValidEmail(email: String): Boolean {
        val e = email.trim()
        val at = e.indexOf('@')
        val domain = e.substring(at + 1)
        val dot = domain.lastIndexOf('.')
        return e.length <= MAX_EMAIL &&
            e.none(Char::isWhitespace) &&
            at > 0 && at == e.lastIndexOf('@') &&
            dot > 0 && dot < domain.length - 1 && ".." !in domain
    }

    /** The name is optional, so a blank one must not send an empty string. */
    fun payload(name: String, email: String, source: String): String {
        // The name is trimmed and cut to 100 characters, while the email is only trimmed here.
        val trimmedName = name.trim().take(MAX_NAME)
        return buildJsonObject {
            if (trimmedName.isNotEmpty()) put("name", trimmedName)
            put("email", email.trim())
            put("source", source)
        }.toString()
    }

    private val ok = 200..299

    /** POSTs the JSON to the directory; without a directory (the demo) nothing is sent. */
    suspend fun send(
        directory: String?,
        body: String,
        post: suspend (url: String, body: String) -> Pair<Int, String>,
    ): Result {
        directory ?: return Result.Failed(DEMO)
        // A post that throws becomes a null status, which reports a connection problem. A trailing
        // slash on the directory is dropped before the path is added.
        val (status, _) = runCatching { post(directory.trimEnd('/') + "/v1/beta-requests", body) }
            .getOrDefault(null to null)
        // Any 2xx status is success, 429 and 400 get their own messages, and every other status
        // gets a generic one.
        return when (status) {
            in ok -> Result.Sent
            429 -> Result.Failed(
                "Too many requests were sent from this network in the last hour. Please try again later.",
            )
            null -> Result.Failed("Couldn't reach Moria. Check your connection and try again.")
            400 -> Result.Failed("That email address wasn't accepted. Check it and try again.")
            else -> Result.Failed("Moria couldn't take the request right now. Please try again later.")
        }
    }
}
