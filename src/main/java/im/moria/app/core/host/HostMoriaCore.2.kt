/*
 * Implements MoriaCore over HTTP, keeping unsent drafts in a local map and sending every other
 * operation to the server through call, followed by sync. Draft access is guarded by synchronizing
 * on the map itself. Retrying a draft marks it Sending, then calls show and postDraft instead of
 * the retry endpoint. pollLoop repeatedly fetches from the stored version and applies the result.
 */
package im.moria.app.core.host

import im.moria.app.core.MoriaCore
import im.moria.app.model.Delivery
import im.moria.app.model.Message
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class HostMoriaCore internal constructor(
    private val baseUrl: String,
    private val token: String,
    private val scope: CoroutineScope,
    private val http: HttpClient,
) : MoriaCore {
    private var version: Long = 0L
    private val drafts = LinkedHashMap<String, Draft>()

    /** Drafts are kept client-side until sent. */
    private class Draft(val message: Message, val choice: String?)

    internal class Envelope(val version: Long, val state: StateDto)

    override suspend fun retryMessage(
        conversationId: String,
        messageId: String,
    ) {
        // The lookup and the replacement share one lock, so the draft cannot be removed between
        // them; a missing id yields false.
        val wasDraft =
            synchronized(drafts) {
                drafts[messageId]?.let {
                    drafts[messageId] = Draft(it.message.copy(delivery = Delivery.Sending), it.choice)
                    true
                } ?: false
            }
        if (wasDraft) {
            show()
            postDraft(messageId)
            return
        }

        // A failed retry request is discarded, and sync runs in either case.
        runCatching { post("/v1/conversations/$conversationId/messages/$messageId/retry") }
        sync()
    }

    override suspend fun deleteUnsent(
        conversationId: String,
        messageId: String,
    ) {
        // When a draft with this id exists, removing it and calling show is the whole operation,
        // and no DELETE is sent.
        val draft = synchronized(drafts) { drafts.remove(messageId) }
        if (draft != null) {
            show()
            return
        }
        runCatching { call("DELETE", "/v1/conversations/$conversationId/messages/$messageId") }
        sync()
    }

    // Long-polls for state changes; waits 2 s after any failure before polling again.
    internal suspend fun pollLoop() {
        while (true) {
            // Any exception from fetch or apply causes a 2000 ms pause, while a successful pass
            // polls again at once.
            runCatching { apply(fetch(version, 25)) }
                .onFailure { delay(2_000) }
        }
    }

    private suspend fun call(
        method: String,
        path: String,
        body: String? = null,
    ): String =
        withContext(Dispatchers.IO) {
            val b =
                HttpRequest.newBuilder(URI(baseUrl + path))
                    .header("authorization", "Bearer $token")
                    .header("content-type", "application/json")
                    .timeout(Duration.ofSeconds(60))
            // Any method other than POST or DELETE becomes a GET, and a POST with a null body
            // sends "{}".
            val req =
                when (method) {
                    "POST" -> b.POST(HttpRequest.BodyPublishers.ofString(body ?: "{}"))
                    "DELETE" -> b.DELETE()
                    else -> b.GET()
                }.build()
            // http.send blocks, which is why this runs on Dispatchers.IO.
            val res = http.send(req, HttpResponse.BodyHandlers.ofString())
            // A non-2xx status throws IllegalStateException carrying the body's "error" string;
            // otherwise, a 404 without one gives "facade 404".
            check(res.statusCode() in 200..299) {
                val msg =
                    runCatching {
                        (json.parseToJsonElement(res.body()) as JsonObject)["error"]?.let { (it as JsonPrimitive).content }
                    }.getOrNull()
                msg ?: "facade ${res.statusCode()}"
            }
            res.body()
        }
}
