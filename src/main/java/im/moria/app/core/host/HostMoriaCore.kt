/*
 * Mirrors the workspace state held by a host service reached over HTTP with a bearer token, and
 * overlays locally written message drafts on it. fetch asks /v1/state for changes since a version,
 * apply stores the returned version and state as the base, and show publishes that base plus every
 * pending draft to the state flow. draft publishes a Sending message at once, then postDraft sends
 * it in the background. On success the draft is dropped and sync runs; on failure it stays
 * visible, marked Failed. Background coroutines share drafts, so every access locks the map
 * itself.
 */
package im.moria.app.core.host

import im.moria.app.core.MoriaCore
import im.moria.app.core.net.Endpoints
import im.moria.app.model.Delivery
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.model.MyProfile
import im.moria.app.model.WorkspaceState
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class HostMoriaCore(
    private val baseUrl: String,
    private val token: String,
) : MoriaCore {

    /**
     * SupervisorJob keeps one failed background post or profile load from cancelling the other
     * coroutines launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(3))
        .build()

    /**
     * Version taken from the most recently applied envelope.
     */
    private var version: Long = 0
    private var base: WorkspaceState = WorkspaceState()
    /**
     * Insertion order is kept, so show appends drafts in the order they were written.
     */
    private val drafts = LinkedHashMap<String, Draft>()
    private class Draft(val message: Message, val choice: String?)

    private class Envelope(val version: Long, val state: StateDto)

    private val _state = MutableStateFlow(WorkspaceState())
    override val state: StateFlow<WorkspaceState> = _state.asStateFlow()

    @Volatile
    private var profile: MyProfile? = null

    // Directory URL from config.json next to the info file; falls back to the public endpoint
    // when the file is missing, unreadable or holds no http(s) URL.
    private val directoryUrl by lazy {
        val cfg = File(infoFile.parentFile, "config.json")
        runCatching {
            val root = Json.parseToJsonElement(cfg.readText()) as JsonObject
            ((root["network"] as? JsonObject)?.get("directoryUrl") as? JsonPrimitive)?.content
        }.getOrNull()
            ?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
            ?: Endpoints.PUBLIC.directory
    }

    private val onThisComputer = "This app runs on the computer itself. Pair and control it from the Moria app on your phone."

    private suspend fun fetch(since: Long, waitSec: Int): Envelope = withContext(Dispatchers.IO) {
        // The timeout is waitSec plus 15 seconds, so a server that holds the request for the full
        // wait still answers in time: wait 25 gives 40 s.
        val req = HttpRequest.newBuilder(URI("$baseUrl/v1/state?since=$since&wait=$waitSec"))
            .header("authorization", "Bearer $token")
            .timeout(Duration.ofSeconds((waitSec + 15).toLong()))
            .GET().build()
        val res = http.send(req, HttpResponse.BodyHandlers.ofString())
        // Any status other than 200 throws, carrying both the status and the body.
        if (res.statusCode() != 200) error("facade ${res.statusCode()}: ${res.body()}")
        // A body that is not a JSON object, or one without a version or state field, also throws
        // here.
        val obj = json.parseToJsonElement(res.body()) as JsonObject
        Envelope(
            version = (obj["version"] as JsonPrimitive).content.toLong(),
            state = json.decodeFromJsonElement(StateDto.serializer(), obj["state"]!!),
        )
    }

    private fun apply(e: Envelope) {
        // This is read before base is replaced, so the profile loads only when me goes from null
        // to set, not on every update.
        val hadMe = base.me != null
        version = e.version
        base = e.state.toWorkspace()
        show()
        if (!hadMe && base.me != null) scope.launch { loadProfile() }
    }

    // Publishes the host state with pending drafts appended to their conversations.
    private fun show() {
        val pending = synchronized(drafts) { drafts.values.map { it.message } }
        // Example: base has c1 = [a] and a draft d is in c1, giving c1 = [a, d]. A draft for a
        // conversation with no entry yet gives [d].
        _state.value = if (pending.isEmpty()) base else base.copy(
            messages = base.messages.toMutableMap().apply {
                for (m in pending) put(m.conversationId, (get(m.conversationId) ?: emptyList()) + m)
            },
        )
    }

    private fun draft(cid: String, text: String, inReplyTo: String?, thread: String?, choice: String?) {
        // With no signed-in me, the text is dropped without a draft.
        val me = _state.value.me ?: return
        val message = Message(
            id = "draft-${UUID.randomUUID()}",
            conversationId = cid, fromHandle = me.id,
            body = MessageBody.Text(text.trim()),
            createdAtMs = System.currentTimeMillis(),
            inReplyTo = inReplyTo, choice = choice, thread = thread, delivery = Delivery.Sending,
        )
        // The draft is stored before show and the launch, so both the UI and postDraft can find
        // it.
        synchronized(drafts) { drafts[message.id] = Draft(message, choice) }
        show()
        scope.launch { postDraft(message.id) }
    }

    private suspend fun postDraft(id: String) {
        // Returns early if the draft is already gone.
        val draft = synchronized(drafts) { drafts[id] } ?: return
        val message = draft.message
        runCatching {
            post(
                "/v1/conversations/${message.conversationId}/messages",
                "text" to (message.body as MessageBody.Text).text,
                "inReplyTo" to message.inReplyTo,
                "thread" to message.thread,
                "choice" to draft.choice,
            )
        }.onSuccess {
            synchronized(drafts) { drafts.remove(id) }
            sync()
        }.onFailure {
            synchronized(drafts) {
                // The draft is rewritten only if still present, keeping its choice. Failed drafts
                // stay in the map and on screen.
                drafts[id]?.let { drafts[id] = Draft(it.message.copy(delivery = Delivery.Failed), it.choice) }
            }
        }
        // Runs after either outcome, so the removal or the Failed mark is published.
        show()
    }
}
