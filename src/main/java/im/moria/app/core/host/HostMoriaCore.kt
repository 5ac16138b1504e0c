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

import im.moria.app.core.LinkOffer
import im.moria.app.core.LinkPreview
import im.moria.app.core.MoriaCore
import im.moria.app.core.OutgoingFile
import im.moria.app.core.RotationFailed
import im.moria.app.core.RotationResult
import im.moria.app.core.net.Endpoints
import im.moria.app.core.plainError
import im.moria.app.model.Agent
import im.moria.app.model.AgentBudget
import im.moria.app.model.AgentGrant
import im.moria.app.model.AgentPhotoSetting
import im.moria.app.model.AgentPreview
import im.moria.app.model.AiApp
import im.moria.app.model.CommandAcl
import im.moria.app.model.Delivery
import im.moria.app.model.DmFrom
import im.moria.app.model.DmSettingView
import im.moria.app.model.Egress
import im.moria.app.model.EnrollDetails
import im.moria.app.model.EnrollmentToken
import im.moria.app.model.FileKind
import im.moria.app.model.GroupInstructionsView
import im.moria.app.model.Host
import im.moria.app.model.HostStatusView
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.model.MyProfile
import im.moria.app.model.Person
import im.moria.app.model.PublicAgent
import im.moria.app.model.QuickAnswer
import im.moria.app.model.Role
import im.moria.app.model.WorkspaceState
import im.moria.app.protocol.InstructionSection
import im.moria.app.protocol.MAX_SECTION_NAME_CHARS
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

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

    internal class Envelope(val version: Long, val state: StateDto)

    private val _state = MutableStateFlow(WorkspaceState())
    override val state: StateFlow<WorkspaceState> = _state.asStateFlow()

    @Volatile
    private var profile: MyProfile? = null

    // Directory URL from config.json next to the info file; falls back to the public endpoint
    // when the file is missing, unreadable or holds no http(s) URL.
    override val directoryUrl: String? by lazy {
        val cfg = File(infoFile.parentFile, "config.json")
        runCatching {
            val root = Json.parseToJsonElement(cfg.readText()) as JsonObject
            ((root["network"] as? JsonObject)?.get("directoryUrl") as? JsonPrimitive)?.content
        }.getOrNull()
            ?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
            ?: Endpoints.PUBLIC.directory
    }

    private val onThisComputer = "This app runs on the computer itself. Pair and control it from the Moria app on your phone."

    internal suspend fun fetch(since: Long, waitSec: Int): Envelope = withContext(Dispatchers.IO) {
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

    @Synchronized
    private fun apply(e: Envelope) {
        // An envelope older than the one applied last (a poll and a sync racing) is skipped.
        if (e.version < version) return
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
            conversationId = cid, senderId = me.id,
            body = MessageBody.Text(text.trim()),
            at = System.currentTimeMillis(),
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

    // ---- helpers ----
    private suspend fun post(path: String, fields: Array<out Pair<String, Any?>>): String =
        call("POST", path,
            // only send non-null fields
            buildJsonObject {
                /**
                 * For example, "device" to "Phone" with "x" to null sends {"device":"Phone"}. A
                 * listOf(1, 2) becomes ["1","2"].
                 */
                for ((k, v) in fields) {
                    if (v == null) continue
                    when (v) {
                        is String -> put(k, v)
                        is Boolean -> put(k, v)
                        is Number -> put(k, v)
                        is List<*> -> put(k, JsonArray(v.map { JsonPrimitive(it.toString()) }))
                        else -> put(k, v.toString())
                    }
                }
            }.toString())

    @JvmName("postFields")
    private suspend fun post(path: String, vararg fields: Pair<String, Any?>): String = post(path, fields)

    private suspend fun sync() {
        // Failures from fetch or apply are swallowed, so sync never throws and the current state
        // stays as it is.
        runCatching { apply(fetch(version, 3)) }
    }

    /** Reads the self profile from the server; failures are ignored. */
    private suspend fun loadProfile() {
        runCatching {
            // If the request or decode fails, profile keeps its previous value.
            profile = json.decodeFromString(MyProfileDto.serializer(), call("GET", "/v1/profile")).toModel()
        }
    }

    override fun myProfile(): MyProfile? = profile
        ?: base.me?.let { MyProfile(name = it.name) }

    override suspend fun setProfile(p: MyProfile) {
        val body = buildJsonObject {
            put("name", p.name)
            put("about", p.about)
            put("pronouns", p.pronouns)
            put("timeZone", p.timeZone)
            put("links", JsonArray(p.links.map { (u, l) ->
                buildJsonObject { put("url", u); if (l != null) put("label", l) } }))
            put("status", p.status)
            p.statusUntil?.let { put("statusUntil", it) }
            // A missing photo is sent as explicit JSON null, whereas a missing statusUntil is left
            // out of the body.
            if (p.photo != null) put("photo", p.photo) else put("photo", JsonNull)
            put("public", p.public)
        }
        // Both branches cache p before syncing. The POST's exception is rethrown only after sync,
        // and since sync swallows its own errors, the caller sees the original failure.
        runCatching {
            call("POST", "/v1/profile", body.toString())
        }.onSuccess {
            // Keep the local edit and pull the latest state
            this.profile = p
            sync()
        }.onFailure {
            this.profile = p // keep optimistic local edit
            sync()           // then sync anyway
            throw it
        }
    }

    override val canLinkDevices: Boolean get() = true

    override suspend fun offerDeviceLink(deviceName: String): LinkOffer {
        // The casts require an object with an sas array and url and expiresAt primitives; a
        // missing key or any other shape throws.
        val r = json.parseToJsonElement(post("/v1/link/start", arrayOf("device" to deviceName))) as JsonObject
        val sas = (r["sas"] as JsonArray).map { (it as JsonPrimitive).content }
        return LinkOffer(
            ingredients = "", card = "", challenge = "",
            url = (r["url"] as JsonPrimitive).content,
            sas = sas,
            expiresAt = (r["expiresAt"] as JsonPrimitive).content.toLong(),
        )
    }

    // Polls the link status every 2 s until the offer has been expired for 5 s.
    override suspend fun awaitDeviceLink(offer: LinkOffer, name: String): Boolean {
        while (System.currentTimeMillis() < offer.expiresAt + 5_000) {
            // A failed request or a reply that isn't an object becomes null, so no branch matches
            // and polling simply continues.
            val s = runCatching { json.parseToJsonElement(call("GET", "/v1/link/status")) as? JsonObject }.getOrNull()
            // Any other state also falls through to the delay and another poll.
            when ((s?.get("state") as? JsonPrimitive)?.content) {
                "done" -> { sync(); return true }
                "expired" -> return false
                "failed" -> throw IllegalStateException(
                    (s?.get("message") as? JsonPrimitive)?.content
                        ?: "That didn't work. Make a new code and try again."
                )
            }
            delay(2000)
        }
        return false
    }

    // Asks the host which device the link belongs to and which SAS words it shows.
    // Returns null when the reply can't be read.
    override suspend fun previewDeviceLink(url: String): LinkPreview? = runCatching {
        // A missing field or wrong type throws inside runCatching, so the preview comes back null.
        val o = json.parseToJsonElement(post("/v1/link/preview", "url" to url)) as JsonObject
        LinkPreview(
            device = (o["device"] as JsonPrimitive).content,
            sas = (o["sas"] as JsonArray).map { (it as JsonPrimitive).content },
        )
    }.getOrNull()

    /**
     * The reply body is ignored; any exception from post yields false.
     */
    override suspend fun approveDeviceLink(url: String): Boolean =
        runCatching { post("/v1/link/approve", "url" to url); true }.getOrDefault(false)

    override suspend fun sendFile(conversationId: String, file: OutgoingFile) {
        val kind = when (file.kind) {
            FileKind.Photo -> "photo"; FileKind.Video -> "video"
            FileKind.Voice -> "voice"; FileKind.File -> "file"
        }
        // The raw bytes travel base64-encoded inside the JSON body.
        post("/v1/conversations/$conversationId/files",
            "data" to Base64.getEncoder().encodeToString(file.bytes),
            "name" to file.name, "mime" to file.mime, "kind" to kind,
            "durationMs" to file.durationMs, "transcript" to file.transcript,
            "caption" to file.caption, "width" to file.width, "height" to file.height,
            "inReplyTo" to file.inReplyTo, "thread" to file.thread)
        // If post throws, sync is skipped and the exception reaches the caller.
        sync()
    }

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

    override suspend fun loginWithRecovery(words: List<String>, name: String): Boolean = runCatching {
        // The words are joined with single spaces, so ["a", "b"] is sent as "a b".
        post("/v1/recover", "words" to words.joinToString(" "), "name" to name)
        sync()
        true
    }.getOrDefault(false)

    /**
     * Fixed at true: this core always offers rotation.
     */
    override val canRotateRecoveryKey: Boolean = true

    /**
     * Returns true only when the reply's "pending" field is a primitive whose content is "true". A
     * missing field, a non-object reply or a failed request all give false.
     */
    override suspend fun recoveryRotationPending(): Boolean = runCatching {
        ((json.parseToJsonElement(call("GET", "/v1/recovery/rotate")) as JsonObject)["pending"]
            as? JsonPrimitive)?.content == "true"
    }.getOrDefault(false)

    override suspend fun rotateRecoveryKey(): RotationResult {
        val body = try { call("POST", "/v1/recovery/rotate") }
            // Only a failed rotation request becomes RotationFailed; sync errors propagate as they are.
            catch (e: Exception) { throw RotationFailed(e.plainError(), e) }
        // When this runs, the rotation request has already succeeded. An exception here escapes
        // unwrapped and the new words are never returned.
        sync()
        val o = json.parseToJsonElement(body) as JsonObject
        // Both lists come from the reply received before the sync, read by the "words" and "notes"
        // keys.
        return RotationResult(stringsAt(o, "words"), stringsAt(o, "notes"))
    }

    // The strings of the array under k; a missing or non-array field gives an empty list.
    private fun stringsAt(o: JsonObject, k: String): List<String> =
        (o[k] as? JsonArray)?.map { (it as JsonPrimitive).content } ?: emptyList()

    override suspend fun signInAgain(words: List<String>): Boolean = runCatching {
        // Recover again under the current name, replacing the existing sign-in.
        post(
            "/v1/recover", "words" to words.joinToString(" "),
            "name" to (base.me?.name ?: ""), "replace" to true,
        )
        sync()
        true
    }.getOrDefault(false)

    // The account is managed by the moria host, not from this computer.
    override suspend fun logout(): Unit =
        error("this computer's account lives in the moria host; use `moria` to manage it")

    /**
     * Like logout, this throws IllegalStateException.
     */
    override suspend fun deleteAccount(): Unit =
        error("this computer's account lives in the moria host; use `moria` to manage it")

    override suspend fun createEnrollmentToken(app: AiApp, details: EnrollDetails): EnrollmentToken {
        val body = post(
            "/v1/enrollments",
            "app" to app.name, "name" to details.name,
            "model" to details.model, "bio" to details.bio,
        )
        // If decoding fails, the exception leaves the method before sync() runs.
        val r = json.decodeFromString<EnrollmentTokenDto>(body)
        sync()
        return EnrollmentToken(r.token, r.instruction, r.expiresInMinutes)
    }

    override fun stopWaitingForEnrollment() {
        // The request and sync run in a launched coroutine, so this method returns before either
        // finishes.
        scope.launch {
            // A failed cancel is ignored; the state is re-synced either way.
            runCatching { call("DELETE", "/v1/enrollments/waiting") }
            sync()
        }
    }

    override suspend fun approveEnrollment(requestId: String, grant: AgentGrant): Agent {
        val a = json.decodeFromString(
            AgentDto.serializer(),
            post(
                "/v1/enrollments/$requestId/approve",
                "name" to grant.name,
                "commandAcl" to grant.commandAcl.name,
                "conversationIds" to grant.conversationIds
            )
        )
        // sync runs only after the approve request and decoding succeed; if either throws, the
        // exception propagates and no sync happens.
        sync()
        return a.toModel()
    }

    override suspend fun denyEnrollment(requestId: String) {
        post("/v1/enrollments/$requestId/deny")
        sync()
    }

    /**
     * These throw with the onThisComputer message instead of doing any work.
     */
    override suspend fun createHostPairing(): EnrollmentToken = error(onThisComputer)
    override suspend fun approveHostPairing(requestId: String): Host = error(onThisComputer)

    override suspend fun hostStatus(hostId: String): HostStatusView = error(onThisComputer)

    /**
     * Unlike its neighbours, this returns the message as a normal result rather than throwing.
     */
    override suspend fun hostCommand(hostId: String, cmd: String, args: Map<String, String>): String =
        onThisComputer

    override fun forgetHost(hostId: String) {}

    override suspend fun setAgentPaused(agentId: String, paused: Boolean) {
        post("/v1/agents/$agentId/paused", "paused" to paused)
        sync()
    }

    override suspend fun revokeAgent(agentId: String): String? {
        // A failure becomes its plainError text and is returned, not thrown; null means the revoke
        // succeeded.
        val err = runCatching { post("/v1/agents/$agentId/revoke") }.exceptionOrNull()?.plainError()
        sync()
        return err
    }

    override suspend fun setCommandAcl(agentId: String, acl: CommandAcl) {
        post("/v1/agents/$agentId/commandAcl", "acl" to acl.name)
        sync()
    }

    override suspend fun dmSetting(agentId: String): DmSettingView {
        val dmFrom = _state.value.agent(agentId)?.dmFrom
        // A missing agent and a null dmFrom both fall through to the explanatory view.
        if (dmFrom != null) return DmSettingView(dmFrom)
        return DmSettingView(
            null,
            "This agent runs on another computer. Change it there, or from the phone paired with it.",
        )
    }

    /** Set an agent's people-DM policy, then refresh the state. Returns an error text, or null on success. */
    override suspend fun setDmSetting(agentId: String, dm: DmFrom) =
        try {
            post("/v1/agents/$agentId/dm", arrayOf("dm" to dm.wire))
            // Runs only if post returned, so a failed post skips the refresh and goes straight to
            // the catch.
            sync()
            null
        } catch (error: Throwable) {
            plainError(error)
        }

    /** The photo may be set only for an agent with a DM setting whose operator is the current person. */
    override suspend fun agentPhotoSetting(agentId: String): AgentPhotoSetting? {
        val agent = _state.value.agent(agentId)
        // A missing agent gives a null dmFrom, so the result is false, and && keeps operatorId
        // from being read on null.
        return AgentPhotoSetting(agent?.dmFrom != null && agent.operatorId == _state.value.me?.id)
    }

    override suspend fun setAgentPhoto(agentId: String, jpeg: ByteArray?) =
        try {
            post(
                "/v1/agents/$agentId/photo",
                arrayOf("photo" to jpeg?.let { Base64.getEncoder().encodeToString(it) }),
            )
            sync()
            null
        } catch (error: Throwable) {
            plainError(error)
        }

    override suspend fun openDm(peerId: String): String {
        // A reply that is not a JSON object fails the cast and throws to the caller, since nothing
        // here catches it.
        val result = json.parseToJsonElement(post("/v1/dms", arrayOf("peerId" to peerId))) as JsonObject
        sync()
        return (result["id"] as JsonPrimitive).content
    }

    override suspend fun createConversation(
        title: String,
        agentIds: List<String>,
        personIds: List<String>,
    ): String {
        val result = json.parseToJsonElement(
            post("/v1/conversations", arrayOf("title" to title, "agentIds" to agentIds, "personIds" to personIds)),
        ) as JsonObject
        sync()
        // The id is read after sync, so a missing or non-primitive "id" throws only once the
        // refresh has run.
        return (result["id"] as JsonPrimitive).content
    }

    override suspend fun sendMessage(
        conversationId: String,
        text: String,
        inReplyTo: String?,
        thread: String?,
    ) {
        // A null choice is what separates a typed message from an answered option.
        draft(conversationId, text, inReplyTo, thread = thread, choice = null)
    }

    override suspend fun answerOption(conversationId: String, messageId: String, option: QuickAnswer) {
        // The option's label becomes the message text; its id goes along as the choice.
        draft(conversationId, text = option.label, inReplyTo = messageId, thread = null, choice = option.id)
    }



    override suspend fun react(conversationId: String, messageId: String, emoji: String, add: Boolean) {
        // Any failure from post is swallowed here, so a failed reaction is silent and sync still
        // runs.
        runCatching {
            post(
                "/v1/conversations/$conversationId/reactions",
                arrayOf("messageId" to messageId, "emoji" to emoji, "add" to add),
            )
        }
        sync()
    }

    override suspend fun addAgentToChat(conversationId: String, agentId: String) {
        // Unlike react, post is not wrapped, so a failure reaches the caller and sync is skipped.
        post("/v1/conversations/$conversationId/agents", arrayOf("agentId" to agentId)); sync()
    }

    override suspend fun addAgentByHandle(conversationId: String, handle: String, egress: Egress): Boolean =
        runCatching {
            val resp = post(
                "/v1/conversations/$conversationId/agentsByHandle",
                arrayOf("handle" to handle, "egress" to egress.name),
            )
            // Decoded only to check the reply; the result itself is not used.
            json.decodeFromString(AddedByHandleDto.serializer(), resp.ifBlank { "{}" }); sync(); true
        }.getOrDefault(false)

    override suspend fun previewAgentByHandle(
        conversationId: String,
        handle: String,
        egress: Egress,
    ): AgentPreview? {
        // Normalises the handle, so " @Alice " becomes "alice", which is also the name used when
        // the card gives none.
        val h = handle.trim().removePrefix("@").lowercase()
        val r = runCatching {
            // A failed request or undecodable reply ends the preview with null.
            json.decodeFromString(HandleCardDto.serializer(), call("GET", "/v1/handles/${URLEncoder.encode(h, "UTF-8")}/card"))
        }.getOrNull() ?: return null
        val s = _state.value
        val me = s.me ?: return null
        val conv = s.conversation(conversationId)
        // The card's operator only counts when the handle has a card; otherwise the agent is ours.
        val operator = cardString(r, "operator")?.takeIf { r.card != null } ?: me.id
        // A missing or unrecognised egress keeps the caller's value.
        val e = when (cardString(r, "egress")) {
            "own_server" -> Egress.OwnerServer; "third_party" -> Egress.ThirdParty; "local" -> Egress.Local; else -> egress
        }
        val name = cardString(r, "name") ?: h
        // True only when the operator is someone else, the chat is known and they are not already
        // in it.
        val addsOperator = operator != me.id && conv != null && operator !in conv.personIds
        // An unknown chat has no policy, so it never blocks.
        val blocked =
            if (conv?.policy?.localOnlyAgents == true && e != Egress.Local) {
                "This chat only allows local agents, and $name ${if (r.card != null) "says it sends" else "would send"} what it reads off its owner's computer."
            } else null
        // Falls back from a known person's name to the card's operator handle, then to "someone".
        val opName = if (operator == me.id) me.name else s.person(operator)?.name ?: r.operatorHandle ?: "someone"
        return AgentPreview(h, r.inboxId, name, operator, opName, r.card != null, e, addsOperator, blocked, onlyLocalAllowed = blocked != null)
    }

    // A string field of the handle's card, or null when the card or the field is missing.
    private fun cardString(r: HandleCardDto, key: String): String? =
        (r.card?.get(key) as? JsonPrimitive)?.contentOrNull

    override suspend fun searchAgents(query: String): List<PublicAgent> = runCatching {
        // Form-encoding keeps spaces, & and = from splitting the query string, e.g. "a b&c"
        // becomes a+b%26c.
        val encoded = URLEncoder.encode(query, "UTF-8")
        call("GET", "/v1/agents/search?q=$encoded")
            .let { json.decodeFromString<List<PublicAgentDto>>(it) }
    }.getOrElse { emptyList() }
        .map { PublicAgent(it.handle, it.inboxId, it.bio, it.dmAllowed, it.skills) }

    override suspend fun setChatPolicy(
        conversationId: String,
        agentsMayAddressAgents: Boolean,
        localOnlyAgents: Boolean,
        introduceToNewPeople: Boolean
    ) {
        post(
            "/v1/conversations/$conversationId/policy",
            arrayOf(
                "agentsMayAddressAgents" to agentsMayAddressAgents,
                "localOnlyAgents" to localOnlyAgents,
                "introduceToNewPeople" to introduceToNewPeople
            )
        )
        // Reached only if post returns without throwing.
        sync()
    }

    override suspend fun instructionsHistory(conversationId: String): List<GroupInstructionsView> =
        runCatching {
            call("GET", "/v1/conversations/$conversationId/instructions")
                .let { json.decodeFromString<InstructionsHistoryDto>(it) }
                .history
                .map { it.toModel() }
        }.getOrElse { emptyList() }

    override suspend fun setGroupInstructions(
        conversationId: String,
        text: String,
        sections: Map<String, InstructionSection>,
        baseVersion: Int?
    ): String? {
        // Sections with blank text are left out; blank names fall back to "Agent".
        val body = buildJsonObject {
            put("text", text.trim())
            put("agents", buildJsonObject {
                sections.forEach { (inboxId, section) ->
                    if (section.text.isNotBlank()) {
                        put(inboxId, buildJsonObject {
                            // Trimming happens before take, so leading spaces don't count toward
                            // the 32 characters.
                            put("name", section.name.trim().take(MAX_SECTION_NAME_CHARS).ifBlank { "Agent" })
                            put("text", section.text.trim())
                        })
                    }
                }
            })
            // A null baseVersion is sent as 0.
            put("baseVersion", baseVersion ?: 0)
        }
        // Returns null on success, otherwise the exception's plainError text; sync() runs in both
        // cases, after the request.
        return runCatching {
            call("POST", "/v1/conversations/$conversationId/instructions", body.toString())
            // The reply string is discarded; only whether the call threw matters.
            Unit
        }.exceptionOrNull()?.plainError()
            .also { sync() }
    }

    override suspend fun setAgentEgress(agentId: String, egress: Egress) {
        // The egress is sent as its enum constant name.
        post("/v1/agents/$agentId/egress", "egress" to egress.name)
        sync()
    }

    override suspend fun setAgentBudget(conversationId: String, agentId: String, budget: AgentBudget?) {
        // A null budget sends both tokens and per as null.
        post("/v1/conversations/$conversationId/budget", "agentId" to agentId, "tokens" to budget?.tokens, "per" to budget?.per)
        sync()
    }

    override suspend fun markRead(conversationId: String) {
        // Any failure from post or sync is discarded, so callers never see an error.
        try { post("/v1/conversations/$conversationId/read"); sync() } catch (_: Throwable) {}
    }

    // Reports whether the host added older messages; any failure reports false.
    override suspend fun loadOlder(conversationId: String): Boolean {
        return try {
            val body = post("/v1/conversations/$conversationId/older")
            // A body that is not a JSON object throws here and is caught below.
            val r = json.parseToJsonElement(body) as JsonObject
            // Only the exact content "true" counts, so a missing field or "false" gives false.
            val added = (r["added"] as? JsonPrimitive)?.content == "true"
            if (added) sync()   // re-pull only when the host added messages
            added
        } catch (_: Throwable) {
            false
        }
    }

    override suspend fun decideApproval(approvalId: String, approve: Boolean) { post("/v1/approvals/$approvalId/decision", "approve" to approve); sync() }
    /**
     * Success folds to null and any failure folds to the message string.
     */
    override suspend fun closeTask(taskId: String): String? = runCatching { post("/v1/tasks/$taskId/close"); sync() }
        .fold({ null }, { "Moria couldn't close it. Check that Moria is running on this computer and try again." })

    override suspend fun createInvite(role: Role, conversationIds: List<String>): String {
        val r = json.parseToJsonElement(
            post("/v1/invites", arrayOf("role" to role.name, "conversationIds" to conversationIds))
        ) as JsonObject
        sync()
        // The url is read after sync(); a missing or non-primitive url makes the cast throw.
        return (r["url"] as JsonPrimitive).content
    }

    override suspend fun addPeopleToChat(conversationId: String, personIds: List<String>) {
        post("/v1/conversations/$conversationId/people", arrayOf("personIds" to personIds)); sync()
    }

    override suspend fun findPerson(handle: String): Person? {
        // Normalizes the input, e.g. "  @Alice " becomes "alice"; blank input or a bare "@"
        // returns null.
        val h = handle.trim().removePrefix("@").lowercase()
        if (h.isEmpty()) return null
        // A failed lookup counts as "no such person".
        val r = runCatching {
            json.parseToJsonElement(call("GET", "/v1/handles/${URLEncoder.encode(h, "UTF-8")}/person")) as JsonObject
        }.getOrNull() ?: return null
        val id = (r["inboxId"] as? JsonPrimitive)?.content ?: return null
        val s = _state.value
        // A person already in _state wins; otherwise a Member is built using the handle for both
        // text fields, marked as self when the id matches me.
        return s.person(id) ?: Person(id, h, h, Role.Member, id == s.me?.id)
    }

    override suspend fun setRole(personId: String, role: Role) {
        post("/v1/people/$personId/role", arrayOf("role" to role.name)); sync()
    }

    /**
     * Returns null on success, otherwise the failure converted to text by plainError.
     */
    override suspend fun deleteConversation(conversationId: String, forEveryone: Boolean): String? =
        runCatching {
            post("/v1/conversations/$conversationId/delete", arrayOf("everyone" to forEveryone)); sync()
        }.exceptionOrNull()?.let { plainError(it) }

    override val deleteErasesMessages: Boolean
        get() = false


    companion object {
        /** File where the host server records its port and token. */
        val infoFile: File
            get() = File(System.getenv("MORIA_HOME")?.takeIf { it.isNotBlank() }
                ?: "${System.getProperty("user.home")}/.moria", "local.json")

        /** Connects to the host server described by [infoFile]; null if the file
         *  is missing or unreadable or the server does not answer. */
        fun connectOrNull(): HostMoriaCore? {
            val f = infoFile
            if (!f.isFile) return null
            val info = runCatching { Json.parseToJsonElement(f.readText()) }
                .getOrNull()?.let { it as? JsonObject } ?: return null
            // content accepts both 8080 and "8080", but a value such as "80a" fails toIntOrNull
            // and yields null.
            val port = (info["port"] as? JsonPrimitive)?.content?.toIntOrNull() ?: return null
            val token = (info["token"] as? JsonPrimitive)?.content ?: return null
            val core = HostMoriaCore("http://127.0.0.1:$port", token)
            // Fetch the first state within 5 s; a stale info file yields null.
            val first = runBlocking { firstEnvelopeOrNull(core) } ?: return null
            core.apply(first)
            // Then keep the state live with the long-poll loop.
            core.scope.launch { runPollLoop(core) }
            return core
        }
    }

    /**
     * also runs after runCatching, so sync happens even when the delete fails.
     */
    override suspend fun removePerson(personId: String): String? =
        runCatching { call("DELETE", "/v1/people/$personId") }.exceptionOrNull()?.plainError().also { sync() }

    override suspend fun removeFromChat(conversationId: String, memberId: String): String? =
        runCatching { call("DELETE", "/v1/conversations/$conversationId/members/$memberId") }
            .exceptionOrNull()?.plainError().also { sync() }
}
