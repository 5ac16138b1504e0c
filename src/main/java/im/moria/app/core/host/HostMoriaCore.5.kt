/*
 * Implements MoriaCore against a remote host over HTTP, authenticating each file request with the
 * bearer token. Account, join and project calls post to the host and then call sync. Failures in
 * join, file loading and recovery words become false, null or an empty list instead of exceptions.
 */
package im.moria.app.core.host

import im.moria.app.core.MoriaCore
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class HostMoriaCore(
    private val baseUrl: String,
    private val token: String,
    private val scope: CoroutineScope,
) : MoriaCore {

    private val http = HttpClient.newHttpClient()

    override suspend fun createAccount(name: String, handle: String) {
        post("/v1/account", "name" to name, "handle" to handle)
        sync()
    }

    override suspend fun joinWithInvite(code: String, name: String, handle: String): Boolean =
        try {
            // The invite code is sent in the "url" field, and any Throwable from post or sync
            // turns into false.
            post("/v1/join", "url" to code, "name" to name, "handle" to handle)
            sync()
            true
        } catch (_: Throwable) {
            false
        }

    override suspend fun createProject(name: String, emoji: String) {
        post("/v1/project", "name" to name, "emoji" to emoji)
        sync()
    }

    override suspend fun loadDemo() {
        // no demo data on the host — start empty
    }

    /**
     * The blocking send runs on the IO dispatcher with a 120-second timeout, and any status other
     * than 200 gives null.
     */
    override suspend fun loadFile(conversationId: String, messageId: String): ByteArray? = withContext(Dispatchers.IO) {
        try {
            val req = HttpRequest.newBuilder(URI("$baseUrl/v1/conversations/$conversationId/files/$messageId"))
                .header("authorization", "Bearer $token").timeout(Duration.ofSeconds(120)).GET().build()
            val res = http.send(req, HttpResponse.BodyHandlers.ofByteArray())
            if (res.statusCode() == 200) res.body() else null
        } catch (_: Throwable) { null }
    }

    /**
     * This method is not suspending, so runBlocking holds the calling thread until the call
     * finishes. A missing or non-array "words" field yields an empty list.
     */
    override fun recoveryWords(): List<String> = try {
        val s = runBlocking { call("GET", "/v1/recovery") }
        ((json.parseToJsonElement(s) as JsonObject)["words"] as JsonArray).map { (it as JsonPrimitive).content }
    } catch (_: Throwable) {
        emptyList()
    }
}
