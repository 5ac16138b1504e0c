/*
 * Validates, encodes and interprets group-instructions content bodies. parseGroupInstructions
 * turns JSON text into a GroupInstructions only when every field passes its check, and hands the
 * agents object to parseSections, which calls parseSection per entry. encodeGroupInstructions
 * writes the reverse form through canonical. instructionsHistory sorts and dedupes received events
 * into one admin-authored event per version, currentInstructions takes the newest, and
 * instructionsFor narrows one version to what a single agent receives. No state is held between
 * calls.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Group instructions: a shared, versioned document whose history only counts
 * admin-authored versions.
 *
 * Text for the humans in the group plus a per-agent section keyed by inbox-id.
 */
val ContentTypeGroupInstructions = ContentTypeId("moria.im", "group-instructions", 1, 0)

/** Length and count caps, enforced when parsing. */
const val MAX_INSTRUCTIONS_CHARS: Int = 2000
const val MAX_INSTRUCTION_SECTIONS: Int = 32
const val MAX_SECTION_NAME_CHARS: Int = 32

/**
 * Counts only text characters, never section names; e.g. a 1500-char shared text plus two 300-char
 * sections gives 2100, which exceeds the 2000 cap.
 */
fun instructionsLength(text: String, agents: Map<String, InstructionSection>): Int =
    text.length + agents.values.sumOf { it.text.length }

/** inbox-id: 64 lowercase hex chars. */
private val INBOX = Regex("^[0-9a-f]{64}$")

private const val MAX_VERSION = 2_147_483_647L // 2^31 - 1

/** Read a string field — null when absent or not a string (`null` IS absent). */
private fun JsonObject.str(k: String): String? =
    (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/** Read an integer field — null when absent, not a number, or fractional. */
private fun JsonObject.whole(k: String): Long? {
    // Objects and arrays return null here; a JSON null is a non-string primitive whose longOrNull
    // is null, and a quoted "5" is rejected by the isString check.
    val p = this[k] as? JsonPrimitive ?: return null
    // A number token parses as a long only when it is integral (no '.', no exponent).
    return if (p.isString) null else p.longOrNull
}

/**
 * Parse one content body to validated [GroupInstructions], or null to ignore it.
 * Unknown fields are ignored; `v` must be 1. A body with any invalid field is
 * ignored (null), never partially applied.
 */
fun parseGroupInstructions(text: String): GroupInstructions? {
    // Malformed JSON throws inside runCatching and a valid non-object such as an array fails the
    // cast; both give null.
    val o = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
    if (o.whole("v") != 1L) return null

    // Capping at 2^31 - 1 keeps the later version.toInt() lossless.
    val version = o.whole("version")?.takeIf { it in 1..MAX_VERSION }
    val shared = o.str("text")?.takeIf { it.length <= MAX_INSTRUCTIONS_CHARS }
    // Null here means the agents value was present but invalid; an absent key yields an empty map.
    val agents = parseSections(o["agents"])
    // Shared text and all agent sections together must fit within the cap.
    val sharedOk = shared != null && agents != null &&
        instructionsLength(shared, agents) <= MAX_INSTRUCTIONS_CHARS
    val editor = o.str("editor")?.takeIf(INBOX::matches)
    val at = o.whole("at")?.takeIf { it >= 0 }
    // A quoted "true", an explicit false and a JSON null all differ from JsonPrimitive(true) and
    // are rejected, while only a missing key means false.
    val reshare = when (o["reshare"]) {
        null -> false
        JsonPrimitive(true) -> true
        else -> null // present but not strictly `true`
    }

    // Every field is checked before this single return, so one bad field drops the whole body.
    if (!sharedOk || editor == null || at == null || reshare == null || version == null) return null
    return GroupInstructions(
        version.toInt(), shared, agents, editor, at, reshare,
    )
}

/** Parse the `agents` section — all entries valid or it's null. */
private fun parseSections(el: JsonElement?): Map<String, InstructionSection>? {
    val a: JsonObject? = when {
        el == null -> JsonObject(emptyMap()) // absent → none
        el is JsonObject -> if (el.size <= MAX_INSTRUCTION_SECTIONS) el else null // > cap → whole doc ignored
        else -> null // present but not an object
    }
    val out = LinkedHashMap<String, InstructionSection>()
    a?.forEach { (id, s) -> parseSection(id, s)?.let { out[id] = it } }
    // JsonObject keys are unique, so equal sizes mean every entry passed parseSection; one dropped
    // entry makes them differ.
    if (a != null && out.size != a.size) return null // any invalid entry ignores the whole map
    return if (a == null) null else out
}

private fun parseSection(id: String, s: JsonElement): InstructionSection? {
    if (s !is JsonObject || !INBOX.matches(id)) return null // not an object / key not inbox-id
    // A whitespace-only name counts as blank and rejects the section, like an overlong one.
    val name = s.str("name")?.takeIf { it.isNotBlank() && it.length <= MAX_SECTION_NAME_CHARS } ?: return null
    val t = s.str("text")?.takeIf { it.isNotBlank() && it.length <= MAX_INSTRUCTIONS_CHARS } ?: return null
    return InstructionSection(name, t)
}

/**
 * Encode [g] to a content-body string in canonical form. The writer omits
 * `agents` when empty, writes keys once in declaration order, and never writes
 * `cleared` (a receiver-derived flag, not a wire field).
 */
fun encodeGroupInstructions(g: GroupInstructions): String =
    canonical(
        buildJsonObject {
            // The keys are written in the same order on every call, so equal values encode to
            // equal strings.
            put("v", 1)
            put("version", g.version)
            put("text", g.text)
            if (g.agents.isNotEmpty()) {
                put("agents", buildJsonObject {
                    for ((id, s) in g.agents) {
                        put(id, buildJsonObject {
                            put("name", s.name)
                            put("text", s.text)
                        })
                    }
                })
            }
            put("editor", g.editor)
            put("at", g.at)
            // Reshare is written only when true, so a false value round-trips through the
            // absent-key branch of the parser.
            if (g.reshare) put("reshare", true)
        },
    )

/**
 * The fallback `text` a UI shows for an instructions event a client cannot
 * render; null for a re-share.
 */
fun instructionsFallback(g: GroupInstructions, editorName: String): String? {
    if (g.reshare) return null
    // A blank name gives e.g. "Someone cleared the group instructions (v3)".
    val who = editorName.ifBlank { "Someone" }
    val what = if (g.cleared) "cleared" else "updated"
    return "$who $what the group instructions (v${g.version})"
}

// ── The admin-only history ──────

/**
 * The instructions history: the distinct valid versions an admin authored,
 * newest first.
 *
 * Exactly one event per version is kept — the first by (sentAt, id). Order is
 * sentAt ascending then id ascending, not the order of [events]. Events with a
 * null body or from a non-admin are skipped.
 */
fun instructionsHistory(
    events: List<InstructionsEvent>,
    isAdmin: (String) -> Boolean,
): List<InstructionsEvent> {
    val byVersion = LinkedHashMap<Int, InstructionsEvent>()
    // Sorting first makes the winner per version independent of input order: of two events with
    // version 4, the earlier sentAt, or the smaller id on a tie, is kept.
    events.sortedWith(compareBy({ it.sentAt }, { it.id })).forEach { e ->
        if (!isAdmin(e.sender)) return@forEach
        val b = e.body ?: return@forEach
        byVersion.putIfAbsent(b.version, e) // first per version wins
    }
    // The !! holds because only events with a non-null body were stored.
    return byVersion.values.sortedByDescending { it.body!!.version }
}

/** The newest entry of [instructionsHistory], or null when there is none. */
fun currentInstructions(
    events: List<InstructionsEvent>,
    isAdmin: (String) -> Boolean,
): InstructionsEvent? = instructionsHistory(events, isAdmin).firstOrNull()

/**
 * The instructions for [agentInboxId]: the shared text plus the agent's own
 * section. Returns null when there is nothing to deliver — no instructions for
 * this agent at all.
 */
fun instructionsFor(g: GroupInstructions, agentInboxId: String): AgentInstructions? {
    val forYou = g.agents[agentInboxId]?.text
    // Blank shared text still yields a result when this agent has its own section; null only when
    // both are missing.
    if (g.text.isBlank() && forYou == null) return null
    return AgentInstructions(g.version, g.text, forYou)
}

/** One agent's own section of the instructions. */
data class InstructionSection(val name: String, val text: String)

data class GroupInstructions(
    val version: Int,
    val text: String,
    val agents: Map<String, InstructionSection>,
    val editor: String,
    val at: Long,
    val reshare: Boolean = false,
) {
    /** Receiver-derived: a version with no text and no sections clears the instructions. */
    val cleared: Boolean get() = text.isBlank() && agents.isEmpty()
}

/** A received instructions message; [body] is null when it did not parse. */
data class InstructionsEvent(val id: String, val sender: String, val sentAt: Long, val body: GroupInstructions?)

/** What one agent receives: the shared text and its own section, if any. */
data class AgentInstructions(val version: Int, val text: String, val forYou: String?)
