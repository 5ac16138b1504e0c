/*
 * Defines the agent-message content type: checking a message against fixed limits, encoding it
 * into a payload with canonical JSON, decoding a body leniently, counting agent hops along a reply
 * chain, and deciding whether the bot acts on an incoming message. encodeAgentMessage runs
 * validate and then toCanonicalJson. parseAgentMessage turns malformed tags into values that
 * validate later rejects, such as "", 256 or -1. decideTrigger combines validate with the sender
 * id, nextHop and the caller's isAgent and lookup callbacks. The only shared state is the
 * module-level Json instance and the regexes.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The moria.im agent-message content type v1: a message's human-readable text
 * plus routing and attribution metadata. This file holds validation, canonical
 * encoding, lenient decoding, hop counting and the trigger decision.
 */

// MARK: - Content type id

val ContentTypeAgentMessage = ContentTypeId("moria.im", "agent-message", 1, 0)

/** True for any `moria.im/agent-message` content type with major version 1. */
fun isAgentMessageType(t: ContentTypeId?): Boolean =
    t != null && t.authorityId == "moria.im" && t.typeId == "agent-message" && t.versionMajor == 1

// MARK: - Limits & enums

/** Allowed values of the `trigger` tag. */
val TRIGGERS = listOf("mention", "dm", "task", "approval", "intro")

/** Where an agent's work happened. */
val EGRESS = listOf("local", "own_server", "third_party")

/**
 * Compared against String.length, so the limit counts UTF-16 code units rather than visible
 * characters.
 */
const val MAX_TEXT = 16000
/**
 * The list size is checked before its entries, so an oversize list gets only the size error and
 * its entries are not inspected.
 */
const val MAX_ADDRESSEES = 16
/**
 * Anchored and case-sensitive, so upper-case hex or any length other than 64 fails.
 */
private val INBOX_RE = Regex("^[0-9a-f]{64}$")

/** Maximum number of quick options on one message. */
const val MAX_OPTIONS = 6
/**
 * Option ids are 1 to 32 characters drawn from lower-case letters, digits, underscore and hyphen.
 */
private val OPTION_ID_RE = Regex("^[a-z0-9_-]{1,32}$")

/**
 * Used both to parse incoming bodies and to print canonical output; isLenient = false keeps
 * parseToJsonElement to standard JSON.
 */
private val json = Json {
    ignoreUnknownKeys = true
    isLenient = false
    encodeDefaults = false
}

// MARK: - Validation

/**
 * Validate an [AgentMessage]. Returns a list of human-readable errors (empty =
 * valid).
 *
 * [senderInboxId], when given, must not appear in `addressedTo`.
 */
fun validate(m: AgentMessage, senderInboxId: String? = null): List<String> {
    // Errors accumulate rather than stopping at the first one, so a single call reports every
    // problem; validate itself does not throw.
    val errs = mutableListOf<String>()
    if (m.v != 1) errs.add("v must be 1")
    // A whitespace-only text fails, but the length limit applies to the untrimmed string, so "  a
    // " counts as 5.
    if (m.text.trim().isEmpty() || m.text.length > MAX_TEXT)
        errs.add("text must be a string of 1..$MAX_TEXT chars")
    // A null addressedTo is skipped entirely, and an empty list is valid here.
    m.addressedTo?.let { addr ->
        if (addr.size > MAX_ADDRESSEES) errs.add("addressedTo must be an array of at most $MAX_ADDRESSEES")
        else {
            val seen = HashSet<String>()
            for (a in addr) {
                if (!INBOX_RE.matches(a)) {
                    // The continue skips the duplicate and sender checks for a malformed entry;
                    // each bad entry adds its own message, so the same error can appear several
                    // times.
                    errs.add("addressedTo entries must be 64-char lower-case hex inbox ids"); continue
                }
                // Only well-formed ids reach the duplicate check; for example, [x, x] yields one
                // duplicate error for the second x.
                if (!seen.add(a)) { errs.add("addressedTo has duplicates"); continue }
                if (senderInboxId != null && a == senderInboxId)
                    errs.add("addressedTo must not contain the sender")
            }
        }
    }
    // An empty string fails as well as one longer than 128 units; null means absent and passes.
    for ((k, v) in listOf("inReplyTo" to m.inReplyTo, "trace" to m.trace, "thread" to m.thread)) {
        if (v != null && (v.isEmpty() || v.length > 128)) errs.add("$k must be a string of 1..128 chars")
    }
    if (m.trigger != null && m.trigger !in TRIGGERS) errs.add("trigger is unknown")
    if (m.egress != null && m.egress !in EGRESS) errs.add("egress is unknown")
    if (m.operator != null && !INBOX_RE.matches(m.operator)) errs.add("operator must be a 64-char lower-case hex inbox id")
    // This rejects the 256 that parseAgentMessage substitutes for a non-integer hopHint.
    m.hopHint?.let { if (it < 0 || it > 255) errs.add("hopHint must be an integer 0..255") }
    m.usage?.let { u ->
        if (u.input !in 0..100_000_000 || u.output !in 0..100_000_000)
            errs.add("usage must be {in, out} with non-negative integer token counts")
    }
    m.options?.let { opts ->
        if (opts.isEmpty() || opts.size > MAX_OPTIONS) errs.add("options must be an array of 1..$MAX_OPTIONS")
        else {
            val ids = HashSet<String>()
            for (o in opts) {
                // A label made only of whitespace fails, and the 40-unit limit applies to the
                // untrimmed label.
                if (!OPTION_ID_RE.matches(o.id) || o.label.trim().isEmpty() || o.label.length > 40) {
                    errs.add("options entries must be {id: a-z0-9_- 1..32, label: 1..40 chars}"); continue
                }
                if (!ids.add(o.id)) { errs.add("options ids must be unique"); continue }
                // Only true or absent is allowed, so an explicit false is an error.
                if (o.recommended != null && o.recommended != true)
                    errs.add("options recommended must be true when present")
            }
            // Counts over every option, including entries skipped above by continue.
            if (opts.count { it.recommended == true } > 1) errs.add("at most one option may be recommended")
        }
    }
    // A choice needs only a valid id and an inReplyTo; it is not matched against any options list.
    m.choice?.let { c ->
        if (!OPTION_ID_RE.matches(c)) errs.add("choice must be an option id (a-z0-9_- 1..32)")
        else if (m.inReplyTo == null) errs.add("choice needs inReplyTo")
    }
    return errs
}

// MARK: - Encoding

/**
 * Serializes [m]'s tags as a JSON object with the top-level keys sorted and
 * absent optionals omitted, so the same message always yields the same bytes.
 */
fun toCanonicalJson(m: AgentMessage): String {
    // HashMap order is arbitrary, which is why the keys are re-sorted before printing.
    val fields = HashMap<String, JsonElement>()
    fields["v"] = JsonPrimitive(m.v)
    fields["text"] = JsonPrimitive(m.text)
    // Addressee order is kept as given, so two lists that differ only in order encode differently.
    m.addressedTo?.let { fields["addressedTo"] = JsonArray(it.map { JsonPrimitive(it) }) }
    m.inReplyTo?.let { fields["inReplyTo"] = JsonPrimitive(it) }
    m.trace?.let { fields["trace"] = JsonPrimitive(it) }
    m.trigger?.let { fields["trigger"] = JsonPrimitive(it) }
    m.operator?.let { fields["operator"] = JsonPrimitive(it) }
    m.egress?.let { fields["egress"] = JsonPrimitive(it) }
    m.hopHint?.let { fields["hopHint"] = JsonPrimitive(it) }
    m.usage?.let {
        fields["usage"] = JsonObject(mapOf("in" to JsonPrimitive(it.input), "out" to JsonPrimitive(it.output)))
    }
    m.options?.let { opts ->
        fields["options"] = JsonArray(opts.map { o ->
            val f = linkedMapOf<String, JsonElement>("id" to JsonPrimitive(o.id), "label" to JsonPrimitive(o.label))
            // recommended is written only when true, so null and false produce the same bytes.
            if (o.recommended == true) f["recommended"] = JsonPrimitive(true)
            JsonObject(f)
        })
    }
    m.choice?.let { fields["choice"] = JsonPrimitive(it) }
    m.thread?.let { fields["thread"] = JsonPrimitive(it) }
    val sorted = LinkedHashMap<String, JsonElement>()
    // Sorts keys by natural String order, giving for example addressedTo, choice, egress, ...,
    // usage, v.
    for ((k, v) in fields.entries.sortedBy { it.key }) sorted[k] = v
    // JsonObject prints in insertion order, and with default settings there is no whitespace, so
    // equal messages give equal strings.
    return json.encodeToString(JsonObject.serializer(), JsonObject(sorted))
}

/**
 * Encode an [AgentMessage] into a content payload. Throws
 * [InvalidAgentMessage] if the message fails [validate]. The result carries
 * the [ContentTypeAgentMessage] type, encoding `utf-8`, the human text as
 * fallback, and the canonical tag JSON above as UTF-8 content.
 */
fun encodeAgentMessage(m: AgentMessage): EncodedAgentMessage {
    // Called without a sender id, so a sender listed in addressedTo is not detected at encode
    // time.
    val errs = validate(m)
    // All errors are joined with "; " into one exception message.
    if (errs.isNotEmpty()) throw InvalidAgentMessage("invalid agent message: ${errs.joinToString("; ")}")
    return EncodedAgentMessage(
        contentType = ContentTypeAgentMessage,
        parameters = mapOf("encoding" to "utf-8"),
        fallback = m.text,
        content = toCanonicalJson(m).encodeToByteArray(),
    )
}

// MARK: - Decoding

/**
 * Decode an agent-message body given as a JSON string. Lenient: a tag of the
 * wrong primitive type is treated as absent and unknown tags are ignored.
 * Throws [InvalidAgentMessage] when the body is JSON but not an object.
 *
 * Non-string addressedTo entries decode as "" and a non-integer hopHint as
 * 256, so that [validate] rejects them downstream.
 */
fun parseAgentMessage(text: String): AgentMessage {
    // Malformed JSON fails here with the library's own exception rather than InvalidAgentMessage.
    val el = json.parseToJsonElement(text)
    val o = el as? JsonObject ?: throw InvalidAgentMessage("agent message body is not an object")
    // Numbers, booleans, JSON null, arrays and objects all yield null here, as if the tag were
    // missing.
    fun content(k: String): String? = (o[k])?.let { p ->
        (p as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    }
    // A non-array addressedTo becomes null (absent), while a non-string entry inside the array
    // becomes "", which INBOX_RE later rejects.
    val addressedTo = (o["addressedTo"] as? JsonArray)?.map { e ->
        (e as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull ?: ""
    }
    // An absent hopHint stays null. A quoted "3", a JSON null, 3.5 or a number outside the Int
    // range all become 256, which fails the 0..255 check; an integer such as 300 passes through
    // and also fails.
    val hopHint = run {
        val hopHintEl = o["hopHint"]
        if (hopHintEl == null) null
        else (hopHintEl as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull ?: 256
    }
    // An options value that is not an array becomes an empty list, which validate rejects as
    // needing 1..6 entries.
    val options = o["options"]?.let { optionsEl ->
        (optionsEl as? JsonArray)?.map { e -> QuickOption.decode(e as? JsonObject) } ?: emptyList()
    }
    // A missing or non-string text becomes "", which fails the non-blank check.
    return AgentMessage(
        text = content("text") ?: "",
        addressedTo = addressedTo,
        inReplyTo = content("inReplyTo"),
        trace = content("trace"),
        trigger = content("trigger"),
        operator = content("operator"),
        egress = content("egress"),
        hopHint = hopHint,
        usage = o["usage"]?.let { (it as? JsonObject)?.let { u ->
            fun c(k: String): Int = (u[k] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull ?: -1
            Usage(c("in"), c("out"))
        } ?: Usage(-1, -1) },
        options = options,
        choice = content("choice"),
        thread = content("thread"),
        v = (o["v"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull ?: -1,
    )
}

/**
 * Decode an [EncodedAgentMessage] by reading its content as UTF-8 and parsing
 * it with [parseAgentMessage]. The content type is not checked here; callers
 * use [isAgentMessageType] for that.
 */
fun decodeAgentMessage(e: EncodedAgentMessage): AgentMessage =
    parseAgentMessage(e.content.decodeToString())

// MARK: - Hop ergonomics

/**
 * The authoritative hop number: 0 for a human/root message, else
 * 1 + hop(parent) along the agent reply chain. It is computed from the reply
 * graph; the wire `hopHint` can raise it but never lower it.
 * [isAgent] reports whether a sender inbox id is an agent; [lookup] resolves an
 * inReplyTo id to its message or null. [guard] bounds the recursion depth so a
 * cycle in the reply graph cannot recurse forever.
 */
fun hop(
    m: HopInput,
    isAgent: (String) -> Boolean,
    lookup: (String) -> HopInput?,
    guard: Int = 64,
): Int {
    // A human sender is always hop 0, whatever hopHint says.
    if (!isAgent(m.sender)) return 0
    var computed = 0
    val replyTo = m.inReplyTo
    // When guard reaches 0, recursion stops and this level counts as 0, so a reply cycle ends
    // after at most 64 levels.
    if (replyTo != null && guard > 0) {
        val parent = lookup(replyTo)
        // A missing or human parent ends the chain. For example, agent B replying to agent A, who
        // replied to a human: hop(A) = 0, so hop(B) = 1.
        if (parent != null && isAgent(parent.sender)) {
            computed = hop(parent, isAgent, lookup, guard - 1) + 1
        }
    }
    // The advisory hopHint can only raise the computed count, never lower it.
    val hint = m.hopHint?.takeIf { it >= 0 } ?: 0
    // For example, a computed hop of 1 with hopHint 3 returns 3.
    return maxOf(computed, hint)
}

/**
 * The hop number a reply to [m] would have: `hop(m) + 1` when [m]'s sender is
 * an agent, else 0. [isAgent] and [lookup] behave as in [hop].
 */
fun nextHop(
    m: HopInput,
    isAgent: (String) -> Boolean,
    lookup: (String) -> HopInput?,
): Int = if (isAgent(m.sender)) hop(m, isAgent, lookup) + 1 else 0

/**
 * Whether a reply to the parent message [m] is allowed: true iff
 * `nextHop(m) <= maxHops`. [maxHops] defaults to 3.
 */
fun mayReply(
    m: HopInput,
    isAgent: (String) -> Boolean,
    lookup: (String) -> HopInput?,
    maxHops: Int = 3,
): Boolean = nextHop(m, isAgent, lookup) <= maxHops

// MARK: - Trigger / loop engine

/**
 * Decide whether the bot should act on an incoming message.
 *
 * Rules, in order:
 *  1. A message from self is never acted on.
 *  2. With a decoded body: an invalid body is ignored; addressedTo containing
 *     self addresses the bot; otherwise a human message with no addressees
 *     addresses the bot when its inReplyTo or thread resolves to a message the
 *     bot sent.
 *  3. Without a body: if legacy text mentions are enabled, a human `@name`
 *     mention (case-insensitive, word boundary) addresses the bot.
 *  4. A still-unaddressed human message on the direct path addresses the bot.
 *  5. An addressed agent message is dropped unless agents may address agents
 *     here; any addressed message is dropped when its next hop exceeds maxHops.
 */
fun decideTrigger(i: TriggerInput): TriggerDecision {
    // nextHop runs before the self check, so every decision, including OWN_MESSAGE, reports the
    // hop a reply would have.
    val senderIsAgent = i.isAgent(i.sender)
    // The hop a reply to this message would have (0 for a human sender).
    val hop = nextHop(HopInput(i.sender, i.inReplyTo, i.hopHint), i.isAgent, i.lookup)
    // Rule 1: self → never (loop prevention).
    if (i.sender == i.self) return decideTriggerOut(hop, false, TriggerReason.OWN_MESSAGE)
    // These stay unaddressed unless one of the paths below sets them.
    var addressed = false; var reason = TriggerReason.NOT_ADDRESSED
    if (i.body != null) {
        // Stay quiet on a structurally invalid body (e.g. sender in addressedTo).
        if (validate(i.body, i.sender).isNotEmpty()) return decideTriggerOut(hop, false, TriggerReason.INVALID_BODY)
        // Explicit recipient set.
        if (i.body.addressedTo?.contains(i.self) == true) { addressed = true; reason = TriggerReason.ADDRESSED }
        else if (i.body.addressedTo.isNullOrEmpty() && !senderIsAgent) {
            // A human reply whose inReplyTo/thread resolves to a message the bot sent.
            val replyParent = listOfNotNull(i.body.inReplyTo, i.body.thread)
                .any { id -> i.lookup(id)?.sender == i.self }
            // The inReplyTo and thread ids are both tried, and only the resolved message's sender
            // is compared with self; an agent message without self in addressedTo never reaches
            // this path.
            if (replyParent) { addressed = true; reason = TriggerReason.REPLY }
        }
    } else if (i.legacyTextMentions && !senderIsAgent && i.text != null && i.name != null) {
        // Pre-protocol body (no decoded agentMessage) → @mention fallback.
        val pat = "@" + Regex.escape(i.name)
        // Regex.escape makes characters in the name match literally; the trailing \b means "@bob,"
        // matches but "@bobby" does not.
        val re = Regex("$pat\\b", RegexOption.IGNORE_CASE)
        // This fallback runs only when no body was decoded.
        if (re.containsMatchIn(i.text)) { addressed = true; reason = TriggerReason.LEGACY_MENTION }
    }
    // Direct path: a human message not otherwise addressed.
    if (!addressed && i.direct && !senderIsAgent) { addressed = true; reason = TriggerReason.DIRECT }
    // Unaddressed messages return before the agent and hop checks, so the reason stays
    // NOT_ADDRESSED.
    if (!addressed) return decideTriggerOut(hop, false, TriggerReason.NOT_ADDRESSED)
    // Re-check agent + hop now that addressed is true.
    if (senderIsAgent && !i.agentsMayAddressAgents) return decideTriggerOut(hop, false, TriggerReason.AGENT_TO_AGENT_OFF)
    // With the default-style limit of 3, a next hop of 4 is dropped; a human sender's hop is 0 and
    // passes any non-negative limit.
    if (hop > i.maxHops) return decideTriggerOut(hop, false, TriggerReason.HOP_LIMIT)
    return decideTriggerOut(hop, true, reason)
}

/**
 * Every outcome carries the computed hop, including refusals.
 */
private fun decideTriggerOut(hop: Int, act: Boolean, reason: TriggerReason): TriggerDecision =
    TriggerDecision(act, reason, hop)

// MARK: - Types

/** The tags of an agent message; absent optionals are null. */
data class AgentMessage(
    val text: String,
    val addressedTo: List<String>? = null,
    val inReplyTo: String? = null,
    val trace: String? = null,
    val trigger: String? = null,
    val operator: String? = null,
    val egress: String? = null,
    val hopHint: Int? = null,
    val usage: Usage? = null,
    val options: List<QuickOption>? = null,
    val choice: String? = null,
    val thread: String? = null,
    val v: Int = 1,
)

/** Token usage of the work behind a message; wire keys `in` and `out`. */
data class Usage(val input: Int, val output: Int)

/** What hop counting needs of a message: its sender, its parent and its advisory hop. */
data class HopInput(val sender: String, val inReplyTo: String?, val hopHint: Int?)

enum class TriggerReason {
    OWN_MESSAGE, INVALID_BODY, ADDRESSED, REPLY, LEGACY_MENTION, DIRECT, NOT_ADDRESSED, AGENT_TO_AGENT_OFF, HOP_LIMIT,
}

/** Whether to act, why, and the hop a reply would have. */
data class TriggerDecision(val act: Boolean, val reason: TriggerReason, val hop: Int)
