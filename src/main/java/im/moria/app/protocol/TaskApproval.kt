/*
 * Defines versioned task and approval content types, and turns JSON message bodies into validated,
 * canonically encoded messages and back. A body is parsed into a Body, checked against per-kind
 * lists of required and optional fields, and encoded as sorted-key compact JSON with a short
 * plain-text fallback. The fold functions replay an ordered message list into records keyed by id.
 * Task messages drive a state machine from open or assigned through claimed and working states to
 * done, failed or cancelled. Approval messages move a request from pending to one decision or to
 * expired. Every rejected message is kept as an Ignored entry with a reason, on its record or in
 * an orphan list.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The type checks below match authority, type id and major version only, so any 1.x minor version
 * is accepted.
 */
val ContentTypeTask = ContentTypeId("moria.im", "task", 1, 0)
val ContentTypeApproval = ContentTypeId("moria.im", "approval", 1, 0)

/**
 * Validation is driven by the field table further down, not by this list.
 */
val TASK_KINDS = listOf("create", "assign", "claim", "status", "result", "cancel")
val TASK_STATUS_STATES = listOf("in_progress", "blocked", "awaiting_approval", "done", "failed")
val RISKS = listOf("low", "medium", "high")
val DECISIONS = listOf("approve", "deny", "modify")
/**
 * Holds "cancelled", which is not a status state; only a cancel message reaches it, while done and
 * failed come from status or result messages.
 */
val TERMINAL = setOf("done", "failed", "cancelled")

/**
 * An inbox id is exactly 64 lowercase hex characters; uppercase or shorter ids fail.
 */
private val INBOX_RE = Regex("^[0-9a-f]{64}$")
private val json = Json { ignoreUnknownKeys = true }

// Per kind: required fields to optional fields.
private val TASK_FIELDS: Map<String, Pair<List<String>, List<String>>> = mapOf(
    "create" to (listOf("title") to listOf("spec", "assignee", "due", "risk", "trace", "parent")),
    "assign" to (listOf("assignee") to listOf("trace")),
    "claim" to (emptyList<String>() to listOf("trace")),
    "status" to (listOf("state") to listOf("progress", "note", "trace", "links")),
    "result" to (listOf("summary") to listOf("artifacts", "diffRef", "trace", "links")),
    "cancel" to (emptyList<String>() to listOf("note", "trace")),
)
/**
 * Any key outside this set is skipped by the allowed-field check, so unrecognized extra keys pass
 * validation and survive encoding. A known key used in the wrong kind, such as title on a claim,
 * is reported instead.
 */
private val TASK_KNOWN: Set<String> = setOf("v", "kind", "taskId") + TASK_FIELDS.values.flatMap { it.first + it.second }

private val APPROVAL_FIELDS: Map<String, Pair<List<String>, List<String>>> = mapOf(
    "request" to (listOf("action", "risk", "expiresAt") to listOf("taskId", "params", "preview", "trace", "links")),
    "decision" to (listOf("decision") to listOf("params", "note", "trace")),
)
private val APPROVAL_KNOWN: Set<String> = setOf("v", "kind", "approvalId") + APPROVAL_FIELDS.values.flatMap { it.first + it.second }

/**
 * Null yields false rather than throwing.
 */
fun isTaskType(t: ContentTypeId?) = t != null && t.authorityId == "moria.im" && t.typeId == "task" && t.versionMajor == 1
fun isApprovalType(t: ContentTypeId?) = t != null && t.authorityId == "moria.im" && t.typeId == "approval" && t.versionMajor == 1

// ---- parse body ----

fun parseBody(text: String): Body {
    // Malformed JSON throws from the parser itself; well-formed JSON that is an array, string or
    // number throws InvalidAgentMessage.
    val el = json.parseToJsonElement(text)
    val obj = (el as? JsonObject) ?: throw InvalidAgentMessage("body is not an object")
    return Body(obj)
}

// ---- canonical serializer (sorted keys, no whitespace) ----

fun canonical(el: JsonElement): String {
    // Object keys are sorted at every depth while array order is kept, and toString emits no
    // whitespace, so {"b":1,"a":{"d":2,"c":3}} becomes {"a":{"c":3,"d":2},"b":1}.
    when (el) {
        is JsonObject -> return JsonObject(el.entries.sortedBy { it.key }.associate { it.key to sortedDeep(it.value) }).toString()
        else -> return sortedDeep(el).toString()
    }
}

private fun sortedDeep(el: JsonElement): JsonElement = when (el) {
    is JsonObject -> JsonObject(el.entries.sortedBy { it.key }.associate { it.key to sortedDeep(it.value) })
    is JsonArray -> JsonArray(el.map { sortedDeep(it) })
    else -> el
}

// ---- validate ----

private fun strOk(b: Body, k: String, min: Int, max: Int): Boolean {
    // An absent key passes, so callers that need the field present check for it separately, as the
    // taskId check does. Length counts UTF-16 chars, and a number or boolean always fails.
    val v = b.fields[k] ?: return true
    if (v !is JsonPrimitive || !v.isString) return false
    val s = v.content
    return s.length in min..max
}

fun validateTask(b: Body): List<String> {
    // Errors are collected rather than stopping at the first, so a caller sees every problem in
    // one message.
    val errs = mutableListOf<String>()
    if (b.v != 1) errs.add("v must be 1")
    if (!strOk(b, "taskId", 1, 64) || b.fields["taskId"] == null) errs.add("taskId must be 1..64 chars")
    val kind = b.kind
    // With an unknown kind no field checks can apply, so only the errors found so far plus this
    // one are returned.
    val spec = TASK_FIELDS[kind] ?: return errs + "kind is unknown"
    // Presence only; the type and length of each required field are checked below.
    for (k in spec.first) if (b.fields[k] == null) errs.add("$k is required for $kind")
    for (k in b.fields.keys) {
        if (k !in TASK_KNOWN) continue
        if (!(k in listOf("v", "kind", "taskId") || k in spec.first || k in spec.second)) errs.add("$k is not allowed for $kind")
    }
    // These checks run for every kind, which is sound because a field not allowed for the kind was
    // already reported above.
    if (!strOk(b, "trace", 1, 128)) errs.add("trace must be 1..128 chars")
    if (!strOk(b, "parent", 1, 64)) errs.add("parent must be 1..64 chars")
    if (!strOk(b, "title", 1, 200)) errs.add("title must be 1..200 chars")
    // A minimum of 0 lets spec be an empty string, unlike title.
    if (!strOk(b, "spec", 0, 16000)) errs.add("spec must be <= 16000 chars")
    if (b.fields["assignee"] != null) {
        val a = b.str("assignee")
        if (a == null || !INBOX_RE.matches(a)) errs.add("assignee must be an inbox id")
    }
    if (b.fields["due"] != null && b.num("due") == null) errs.add("due must be a number")
    if (b.fields["risk"] != null && b.str("risk") !in RISKS) errs.add("risk is unknown")
    if (b.fields["state"] != null && b.str("state") !in TASK_STATUS_STATES) errs.add("state is unknown")
    if (b.fields["progress"] != null) {
        val p = b.numAsInt("progress")
        // Accepted only when numAsInt yields a value in 0..100 that also equals num's reading of the
        // same field.
        if (p == null || p < 0 || p > 100 || b.num("progress") != p.toDouble()) errs.add("progress must be 0..100")
    }
    if (!strOk(b, "note", 0, 2000)) errs.add("note must be <= 2000 chars")
    if (!strOk(b, "summary", 1, 16000)) errs.add("summary must be 1..16000 chars")
    if (b.fields["artifacts"] != null) {
        val arts = b.strList("artifacts")
        // A non-list, a list of 33 items or any empty entry makes strList or this check fail.
        if (arts == null || arts.size > 32 || arts.any { it.isEmpty() || it.length > 512 || it == "\u0000" }) {
            errs.add("artifacts must be <= 32 strings of <= 512 chars")
        }
    }
    if (!strOk(b, "diffRef", 1, 512)) errs.add("diffRef must be 1..512 chars")
    // Link errors come from validateLinks and are appended unchanged.
    b.fields["links"]?.let { errs += validateLinks(it) }
    return errs
}

fun validateApproval(b: Body): List<String> {
    val errs = mutableListOf<String>()
    if (b.v != 1) errs.add("v must be 1")
    // Same presence rule as taskId: strOk alone would let a missing approvalId through.
    if (!strOk(b, "approvalId", 1, 64) || b.fields["approvalId"] == null) errs.add("approvalId must be 1..64 chars")
    val kind = b.kind
    val spec = APPROVAL_FIELDS[kind] ?: return errs + "kind is unknown"
    for (k in spec.first) if (b.fields[k] == null) errs.add("$k is required for $kind")
    for (k in b.fields.keys) {
        if (k !in APPROVAL_KNOWN) continue
        if (!(k in listOf("v", "kind", "approvalId") || k in spec.first || k in spec.second)) errs.add("$k is not allowed for $kind")
    }
    if (!strOk(b, "trace", 1, 128)) errs.add("trace must be 1..128 chars")
    if (!strOk(b, "taskId", 1, 64)) errs.add("taskId must be 1..64 chars")
    if (!strOk(b, "action", 1, 200)) errs.add("action must be 1..200 chars")
    b.fields["params"]?.let { p ->
        if (b.obj("params") == null || canonical(p).length > 4096) errs.add("params must be an object of <= 4096 chars")
    }
    if (b.fields["risk"] != null && b.str("risk") !in RISKS) errs.add("risk is unknown")
    if (!strOk(b, "preview", 0, 16000)) errs.add("preview must be <= 16000 chars")
    if (b.fields["expiresAt"] != null && b.num("expiresAt") == null) errs.add("expiresAt must be a number")
    if (b.fields["decision"] != null && b.str("decision") !in DECISIONS) errs.add("decision is unknown")
    if (!strOk(b, "note", 0, 2000)) errs.add("note must be <= 2000 chars")
    b.fields["links"]?.let { errs += validateLinks(it) }
    return errs
}

// ---- fallback text / encode / decode ----

fun taskFallback(b: Body): String {
    // A create names the task by title, falling back to taskId; every other kind uses taskId.
    val what = if (b.kind == "create") (b.str("title") ?: b.str("taskId")) else b.str("taskId")
    // A status with state blocked on task t1 gives "Task t1: status blocked".
    val state = if (b.kind == "status") (b.str("state")?.let { " $it" } ?: "") else ""
    return "Task $what: ${b.kind}$state"
}

/**
 * A request reads like "Approval requested: deploy (high)"; a decision like "Approval deny: a1".
 */
fun approvalFallback(b: Body): String =
    if (b.kind == "request") "Approval requested: ${b.str("action")} (${b.str("risk")})"
    else "Approval ${b.str("decision")}: ${b.str("approvalId")}"

/**
 * Validation runs before anything is built, so a message that fails it can never be encoded; all
 * errors are joined with "; ".
 */
fun encodeTask(b: Body): EncodedAgentMessage {
    val errs = validateTask(b)
    if (errs.isNotEmpty()) throw InvalidAgentMessage("invalid task message: ${errs.joinToString("; ")}")
    return EncodedAgentMessage(
        ContentTypeTask, mapOf("encoding" to "utf-8"), taskFallback(b),
        canonical(b.fields).encodeToByteArray(),
    )
}

fun encodeApproval(b: Body): EncodedAgentMessage {
    val errs = validateApproval(b)
    if (errs.isNotEmpty()) throw InvalidAgentMessage("invalid approval message: ${errs.joinToString("; ")}")
    return EncodedAgentMessage(
        ContentTypeApproval, mapOf("encoding" to "utf-8"), approvalFallback(b),
        canonical(b.fields).encodeToByteArray(),
    )
}

/**
 * No validation here; the fold functions validate each decoded body themselves.
 */
fun decodeBody(e: EncodedAgentMessage): Body = parseBody(e.content.decodeToString())

// ---- fold ----

fun defaultAuthorizer(isAgent: (String) -> Boolean): Authorizer =
    object : Authorizer { override fun isAgent(inboxId: String): Boolean = isAgent.invoke(inboxId) }

/**
 * Order of messages matters: each message is judged against the state built by the ones before it.
 */
fun foldTasks(messages: List<FoldInput>, auth: Authorizer): TaskFold {
    val tasks = LinkedHashMap<String, TaskRecord>()
    val orphans = mutableListOf<Ignored>()
    // Known tasks keep their own rejection history; messages for no known task go to the orphan
    // list.
    fun ignore(t: TaskRecord?, m: FoldInput, kind: String, reason: String) {
        (t?.ignored ?: orphans).add(Ignored(m.id, kind, m.sender, m.sentAt, reason))
    }
    val claimable = setOf("open", "assigned")
    // Status and result are accepted only in these states, so a task must be claimed before work
    // is reported.
    val working = setOf("claimed", "in_progress", "blocked", "awaiting_approval")
    for (m in messages) {
        val b = m.body
        val kind = b.kind ?: ""
        val ev = Event(m.id, kind, m.sender, m.sentAt)
        val errs = validateTask(b)
        // An invalid message is orphaned even when its task exists, since its taskId cannot be
        // trusted.
        if (errs.isNotEmpty()) { orphans.add(Ignored(m.id, kind, m.sender, m.sentAt, "invalid")); continue }
        // The non-null assertion holds because validation requires taskId.
        val taskId = b.str("taskId")!!
        val t = tasks[taskId]
        if (t == null) {
            // A message arriving before its create is orphaned for good; a later create does not
            // revive it.
            if (kind != "create") { ignore(t, m, kind, "unknown-task"); continue }
            if (!auth.mayCreate(m.sender)) { ignore(t, m, kind, "not-authorized"); continue }
            val parent = b.str("parent")
            if (parent != null) {
                val p = tasks[parent]
                // The parent must already exist, belong to the same creator, be top-level itself
                // and not be finished, so nesting is at most one level.
                if (p == null || p.creator != m.sender || p.parent != null || p.state in TERMINAL) {
                    ignore(t, m, kind, "bad-parent"); continue
                }
            }
            val assignee = b.str("assignee")
            // A create that names an assignee starts as assigned, otherwise open.
            tasks[taskId] = TaskRecord(taskId, m.sender, parent, b.str("title")!!, b.str("spec"), assignee,
                if (assignee != null) "assigned" else "open", risk = b.str("risk"), due = b.numAsLong("due"),
                updatedAt = m.sentAt, createdAt = m.sentAt,
                events = mutableListOf(ev))
            continue
        }
        // Taken once before the kind branches, so all of them judge the state as it was when the
        // message arrived.
        val terminal = t.state in TERMINAL
        when (kind) {
            "create" -> { ignore(t, m, kind, "duplicate"); continue }
            "assign" -> {
                if (terminal) { ignore(t, m, kind, "terminal"); continue }
                if (!auth.mayAssign(m.sender, t)) { ignore(t, m, kind, "not-authorized"); continue }
                t.assignee = b.str("assignee")
                // Reassigning a claimed task keeps it claimed but moves it to the new assignee,
                // and the old claimer's later reports fail as not-assignee.
                if (t.state == "open") t.state = "assigned"
            }
            "claim" -> {
                if (terminal) { ignore(t, m, kind, "terminal"); continue }
                if (t.state !in claimable) { ignore(t, m, kind, "already-claimed"); continue }
                // An unassigned task can be claimed by anyone; an assigned one only by its
                // assignee.
                if (t.assignee != null && t.assignee != m.sender) { ignore(t, m, kind, "not-assignee"); continue }
                t.assignee = m.sender
                t.state = "claimed"
            }
            "cancel" -> {
                if (terminal) { ignore(t, m, kind, "terminal"); continue }
                if (!auth.mayCancel(m.sender, t)) { ignore(t, m, kind, "not-authorized"); continue }
                t.state = "cancelled"
                b.str("note")?.let { t.note = it }
                // Cancelling cascades to unfinished direct children, which record the same event;
                // one level suffices because children cannot have children.
                tasks.values.forEach { c ->
                    if (c.parent == t.taskId && c.state !in TERMINAL) { c.state = "cancelled"; c.events.add(ev); c.updatedAt = m.sentAt }
                }
            }
        }
        // The when above has no branch for these two kinds, so they are handled here.
        if (kind == "status" || kind == "result") {
            if (terminal) { ignore(t, m, kind, "terminal"); continue }
            if (t.assignee != m.sender) { ignore(t, m, kind, "not-assignee"); continue }
            if (t.state !in working) { ignore(t, m, kind, "bad-state"); continue }
            if (kind == "status") {
                // A status with state done or failed finishes the task without a result.
                t.state = b.str("state")!!
                b.numAsInt("progress")?.let { t.progress = it }
                b.str("note")?.let { t.note = it }
                // Links are replaced only when the message carries parseable links; otherwise the
                // previous ones stay.
                parseLinks(b.fields["links"])?.let { l -> t.links = l }
            } else {
                t.result = TaskResult(b.str("summary")!!, b.strList("artifacts"), b.str("diffRef"))
                parseLinks(b.fields["links"])?.let { l -> t.links = l }
                t.state = "done"
            }
        }
        // Reached only by messages that changed the task; every rejection continued earlier.
        t.events.add(ev)
        t.updatedAt = m.sentAt
    }
    return TaskFold(tasks, orphans)
}

fun foldApprovals(messages: List<FoldInput>, auth: Authorizer, now: Long): ApprovalFold {
    val approvals = LinkedHashMap<String, ApprovalRecord>()
    val orphans = mutableListOf<Ignored>()
    fun ignore(a: ApprovalRecord?, m: FoldInput, kind: String, reason: String) {
        (a?.ignored ?: orphans).add(Ignored(m.id, kind, m.sender, m.sentAt, reason))
    }
    for (m in messages) {
        val b = m.body
        val kind = b.kind ?: ""
        val errs = validateApproval(b)
        // An invalid message is orphaned even if its approval exists.
        if (errs.isNotEmpty()) { orphans.add(Ignored(m.id, kind, m.sender, m.sentAt, "invalid")); continue }
        val id = b.str("approvalId")!!
        val a = approvals[id]
        if (kind == "request") {
            // The first request for an id wins; later ones are recorded on it.
            if (a != null) { ignore(a, m, kind, "duplicate"); continue }
            approvals[id] = ApprovalRecord(id, m.sender, b.str("taskId"), b.str("action")!!,
                b.obj("params"), b.str("risk")!!, b.str("preview"), parseLinks(b.fields["links"]),
                b.numAsLong("expiresAt")!!, "pending", createdAt = m.sentAt)
            continue
        }
        // A decision before its request is orphaned and not replayed later.
        if (a == null) { ignore(a, m, kind, "unknown-approval"); continue }
        // Only the first accepted decision counts; any later one is recorded as already-decided.
        if (a.state != "pending") { ignore(a, m, kind, if (a.state == "expired") "expired" else "already-decided"); continue }
        // Strict comparison: a decision sent exactly at expiresAt is still accepted.
        if (m.sentAt > a.expiresAt) { ignore(a, m, kind, "expired"); continue }
        if (!auth.mayApprove(m.sender, a.risk)) { ignore(a, m, kind, "not-authorized"); continue }
        // Checked after authorization, so an unauthorized requester is recorded as not-authorized
        // rather than requester.
        if (m.sender == a.requester) { ignore(a, m, kind, "requester"); continue }
        val d = b.str("decision")!!
        a.state = when (d) { "approve" -> "approved"; "deny" -> "denied"; else -> "modified" }
        a.decidedBy = m.sender
        a.decision = d
        // Decision params are kept apart from the request params, which stay unchanged.
        b.obj("params")?.let { a.decisionParams = it }
        b.str("note")?.let { a.note = it }
        a.decidedAt = m.sentAt
    }
    // A still-pending record past its expiry folds to "expired".
    for (a in approvals.values) {
        // Inclusive here: with expiresAt 1000 and now 1000 a pending request expires, although a
        // decision sent at 1000 would have been accepted above.
        if (a.state == "pending" && a.expiresAt <= now) a.state = "expired"
    }
    return ApprovalFold(approvals, orphans)
}

// ---- types ----

/** One message to fold: its id, sender, send time and decoded body. */
data class FoldInput(val id: String, val sender: String, val sentAt: Long, val body: Body)

/** A message that changed a record. */
data class Event(val id: String, val kind: String, val sender: String, val sentAt: Long)

/** A message the fold rejected, with the reason. */
data class Ignored(val id: String, val kind: String, val sender: String, val sentAt: Long, val reason: String)

data class TaskRecord(
    val taskId: String,
    val creator: String,
    val parent: String?,
    val title: String,
    val spec: String?,
    var assignee: String?,
    var state: String,
    val risk: String? = null,
    val due: Long? = null,
    var updatedAt: Long,
    val createdAt: Long,
    val events: MutableList<Event>,
    var progress: Int? = null,
    var note: String? = null,
    var links: List<Link>? = null,
    var result: TaskResult? = null,
    val ignored: MutableList<Ignored> = mutableListOf(),
)

data class TaskResult(val summary: String, val artifacts: List<String>?, val diffRef: String?)

/** Tasks by id in creation order, and the rejected messages that belong to no task. */
data class TaskFold(val tasks: Map<String, TaskRecord>, val orphans: List<Ignored>)

data class ApprovalRecord(
    val approvalId: String,
    val requester: String,
    val taskId: String?,
    val action: String,
    val params: JsonObject?,
    val risk: String,
    val preview: String?,
    val links: List<Link>?,
    val expiresAt: Long,
    var state: String,
    val createdAt: Long,
    var decidedBy: String? = null,
    var decision: String? = null,
    var decisionParams: JsonObject? = null,
    var note: String? = null,
    var decidedAt: Long? = null,
    val ignored: MutableList<Ignored> = mutableListOf(),
)

/** Approvals by id in request order, and the rejected messages that belong to no approval. */
data class ApprovalFold(val approvals: Map<String, ApprovalRecord>, val orphans: List<Ignored>)

/** Who may do what in the folds. By default anyone may create, the creator assigns and cancels,
 *  and only a person (not an agent) decides an approval. */
interface Authorizer {
    fun isAgent(inboxId: String): Boolean
    fun mayCreate(sender: String): Boolean = true
    fun mayAssign(sender: String, task: TaskRecord): Boolean = sender == task.creator
    fun mayCancel(sender: String, task: TaskRecord): Boolean = sender == task.creator
    fun mayApprove(sender: String, risk: String): Boolean = !isAgent(sender)
}
