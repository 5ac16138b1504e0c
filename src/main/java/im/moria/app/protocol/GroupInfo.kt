/*
 * Validates a versioned group-info JSON string into a GroupInfo of agents keyed by inbox id plus a
 * policy, and writes one back out. Parsing is all-or-nothing: any malformed agent entry or policy
 * field makes the whole result null. parseGroupInfo delegates each agent to parseAgentEntry and
 * each boolean policy flag to parseGroupInfoBool. serializeGroupInfo mirrors this through
 * agentEntryJson. removalPlan and mayCommand then apply membership and agent ownership to removal
 * and command checks.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

// Group identity: a JSON object describing the group's agents and policy; entries keyed by inbox id.

private val INBOX = Regex("^[0-9a-f]{64}$")
/**
 * Agent names are 1 to 32 letters, digits, underscores or hyphens in either case; parseGroupInfo
 * also requires them to be unique ignoring case.
 */
private val NAME = Regex("^[a-z0-9_-]{1,32}$", RegexOption.IGNORE_CASE)
/**
 * CMD is shared by the policy-level and the per-agent commandsFrom, while ADD is used only for
 * whoMayAddAgents.
 */
private val CMD = setOf("owner", "admins", "anyone")
private val ADD = setOf("owner", "admins", "members")
private val json = Json { ignoreUnknownKeys = true }
/**
 * The sig, osig and psig fields must be "0x" followed by exactly 130 hex digits in either case.
 */
private val SIG = Regex("^0x[0-9a-fA-F]{130}$")

/**
 * Parse the group info value: anything malformed → null (no identity), never a partial object.
 */
fun parseGroupInfo(appData: String?): GroupInfo? {
    if (appData.isNullOrBlank()) return null
    // Unparseable text and a valid JSON root that is not an object both end as null.
    val root = try { json.parseToJsonElement(appData) as? JsonObject } catch (e: Exception) { null } ?: return null
    // The version must be the integer 1, so a missing "v" or any other value rejects the whole
    // string.
    if ((root["v"] as? JsonPrimitive)?.intOrNull != 1) return null
    val agentsEl = root["agents"] as? JsonObject ?: return null
    val policyEl = root["policy"] as? JsonObject ?: return null

    val names = HashSet<String>()
    // The LinkedHashMap keeps agents in the order the JSON object lists them.
    val agents = LinkedHashMap<String, AgentEntry>()
    for ((id, el) in agentsEl) {
        // Each key must be exactly 64 lowercase hex digits, and one bad key or entry voids the
        // whole group info.
        if (!INBOX.matches(id)) return null
        val a = parseAgentEntry(el) ?: return null
        if (!names.add(a.name.lowercase())) return null          // duplicate name (case-insens.)
        agents[id] = a
    }

    val a2a = parseGroupInfoBool(policyEl, "agentsMayAddressAgents", false) ?: return null
    val localOnly = parseGroupInfoBool(policyEl, "localOnlyAgents", false) ?: return null
    val paused = parseGroupInfoBool(policyEl, "paused", false) ?: return null
    val introduce = parseGroupInfoBool(policyEl, "introduceToNewPeople", true) ?: return null
    // Only an absent key defaults to 3; an explicit JSON null, or a number outside 0..16 such as
    // 17, rejects everything.
    val maxHops = if (policyEl["maxHops"] == null) 3 else {
        val h = (policyEl["maxHops"] as? JsonPrimitive)?.intOrNull ?: return null
        if (h !in 0..16) return null
        h
    }
    // An absent key defaults to "owner". A present number like 1 has content "1", which is not in
    // the set, and a JSON null has no content, so both reject.
    val whoMayAddAgents = policyEl["whoMayAddAgents"]?.let { el ->
        val w = (el as? JsonPrimitive)?.contentOrNull ?: return null
        if (w !in ADD) return null
        w
    } ?: "owner"
    val commandsFrom = policyEl["commandsFrom"]?.let { el ->
        val c = (el as? JsonPrimitive)?.contentOrNull ?: return null
        if (c !in CMD) return null
        c
    } ?: "owner"

    return GroupInfo(
        agents,
        GroupPolicy(a2a, maxHops, localOnly, whoMayAddAgents, commandsFrom, paused, introduce),
    )
}

fun parseAgentEntry(el: JsonElement): AgentEntry? {
    val o = el as? JsonObject ?: return null
    // str yields only genuine JSON strings, so a number or null under any key reads as null.
    fun str(k: String): String? = (o[k] as? JsonPrimitive)?.let { if (it.isString) it.contentOrNull else null }
    val name = str("name")?.takeIf { NAME.matches(it) } ?: return null
    val operator = str("operator")?.takeIf { INBOX.matches(it) } ?: return null
    val egress = str("egress")?.takeIf { it in EGRESS } ?: return null
    val runtime = str("runtime"); val model = str("model"); val commandsFrom = str("commandsFrom")
    val sig = str("sig"); val osig = str("osig"); val bio = str("bio")
    val psig = str("psig")
    val dm = str("dm")
    // A present key must hold a valid value; a wrong type rejects the entry.
    if (o["runtime"] != null && (runtime == null || runtime.length !in 1..64)) return null
    if (o["model"] != null && (model == null || model.length !in 1..64)) return null
    // An absent commandsFrom or dm passes via the key guard, but a present null value is not in
    // the set and fails.
    if (o["commandsFrom"] != null && commandsFrom !in CMD) return null
    if (o["dm"] != null && dm !in setOf("owner", "groups", "anyone")) return null
    if (o["sig"] != null && (sig == null || !SIG.matches(sig))) return null
    if (o["osig"] != null && (osig == null || !SIG.matches(osig))) return null
    // Unlike runtime and model, which need 1..64 characters, bio may be empty and is capped at
    // 280.
    if (o["bio"] != null && (bio == null || bio.length > 280)) return null
    if (o["psig"] != null && (psig == null || !SIG.matches(psig))) return null
    // Budget (optional; only the known budget fields are type-checked, other fields pass).
    var budgetTokens: Int? = null; var budgetPer: String? = null
    o["budget"]?.let { bv ->
        val b = bv as? JsonObject ?: return null
        // Once a budget object is present, both tokens and per are required. tokens must be an
        // unquoted positive integer: 5000 passes, while "5000" or 0 rejects.
        budgetTokens = ((b["tokens"] as? JsonPrimitive)?.takeIf { !it.isString })?.intOrNull?.takeIf { it > 0 } ?: return null
        budgetPer = ((b["per"] as? JsonPrimitive)?.contentOrNull)?.takeIf { it in setOf("hour","day","week","month") } ?: return null
    }
    // Skills (optional; cap 8, each 1..40 chars).
    val skills: List<String>? = o["skills"]?.let { sk ->
        val arr = sk as? JsonArray ?: return null
        // map is inline, so this return null exits parseAgentEntry. The count cap is checked only
        // after every item passes, so nine valid skills still reject.
        val list = arr.map { el -> (el as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.length in 1..40 } ?: return null }
        if (list.size > 8) return null
        list
    }
    // Profile photo (optional).
    val photo: AgentPhoto? = o["photo"]?.let { pv -> parseAgentPhoto(pv) ?: return null }
    return AgentEntry(name, operator, egress, runtime, model, commandsFrom, sig, bio, dm, budgetTokens, budgetPer, skills, osig, photo, psig)
}

fun agentEntryJson(a: AgentEntry): JsonObject = buildJsonObject {
    put("name", a.name); put("operator", a.operator); put("egress", a.egress)
    a.runtime?.let { put("runtime", it) }; a.model?.let { put("model", it) }
    a.commandsFrom?.let { put("commandsFrom", it) }; a.sig?.let { put("sig", it) }
    a.osig?.let { put("osig", it) }; a.bio?.let { put("bio", it) }; a.dm?.let { put("dm", it) }
    // The budget is written only when both parts are set, matching the parser's rule that a budget
    // object carries both.
    if (a.budgetTokens != null && a.budgetPer != null) put("budget", buildJsonObject { put("tokens", a.budgetTokens); put("per", a.budgetPer) })
    a.skills?.let { put("skills", JsonArray(it.map { s -> JsonPrimitive(s) })) }
    a.photo?.let { put("photo", buildJsonObject { put("url", it.url); put("sha256", it.sha256) }) }
    a.psig?.let { put("psig", it) }
}

/** Serialises [info] through the shared [canonical] helper. */
fun serializeGroupInfo(info: GroupInfo): String {
    val agents = buildJsonObject { for ((id, a) in info.agents) put(id, agentEntryJson(a)) }
    // Every policy field is written explicitly, defaults included, so the output never depends on
    // parser defaults.
    val policy = buildJsonObject {
        put("agentsMayAddressAgents", info.policy.agentsMayAddressAgents)
        put("maxHops", info.policy.maxHops)
        put("localOnlyAgents", info.policy.localOnlyAgents)
        put("whoMayAddAgents", info.policy.whoMayAddAgents)
        put("commandsFrom", info.policy.commandsFrom)
        put("paused", info.policy.paused)
        put("introduceToNewPeople", info.policy.introduceToNewPeople)
    }
    return canonical(buildJsonObject { put("v", 1); put("agents", agents); put("policy", policy) })
}

fun removalPlan(g: RemovalGroup, by: String, target: String): RemovalPlan {
    // Checks run in this fixed order and the first failure names the reason. For example, an admin
    // targeting themselves gets "self" before any admin check.
    if (target == by) return RemovalPlan.Refused("self")
    val agents = g.info?.agents ?: emptyMap()
    // A target counts as present if it is a member or is listed as an agent, even when not a
    // member.
    if (target !in g.members && target !in agents) return RemovalPlan.Refused("not-member")
    if (by !in g.admins && by !in g.superAdmins) return RemovalPlan.Refused("not-admin")
    // A super-admin target is refused even when the remover is also a super-admin.
    if (target in g.superAdmins) return RemovalPlan.Refused("owner")
    // An agent's inbox id removes only itself; the operator cascades to their own SORTED agents; the
    // owner/admin removes plain members directly. Nothing not currently in the group is ever in `remove`.
    val cascade = if (target in agents) emptyList()
                  else agents.filterValues { it.operator == target }.keys.sorted()
    val agentKeys = if (target in agents) listOf(target) else cascade
    // agentKeys is not filtered by membership, so a listed but non-member agent target yields
    // agentKeys [target] with an empty remove.
    val remove = (listOf(target) + cascade).filter { it in g.members }
    return RemovalPlan.Remove(remove, agentKeys)
}

/** commandsFrom gate: may the sender address a command to this agent? `null` info or an unknown
 *  agent → allow. The operator may always; under "anyone" everyone may, under "admins" also admins. */
fun mayCommand(g: GroupInfo?, agentInboxId: String, senderInboxId: String, senderIsAdmin: Boolean): Boolean {
    if (g == null) return true
    val a = g.agents[agentInboxId] ?: return true
    // A per-agent commandsFrom overrides the policy. For example, with mode "admins", a
    // non-operator admin gets true, and with mode "owner" only the operator does.
    val mode = a.commandsFrom ?: g.policy.commandsFrom
    if (mode != "anyone" && senderInboxId != a.operator) {
        return mode == "admins" && senderIsAdmin
    }
    return true
}

/**
 * An absent key yields the default d. A present non-boolean, including JSON null, yields null,
 * which every caller turns into rejection.
 */
private fun parseGroupInfoBool(policyEl: JsonObject, k: String, d: Boolean): Boolean? =
    policyEl[k]?.let { (it as? JsonPrimitive)?.booleanOrNull } ?: if (policyEl[k] == null) d else null

/** One agent of a group, keyed by its inbox id in [GroupInfo.agents]. */
data class AgentEntry(
    val name: String,
    val operator: String,
    val egress: String,
    val runtime: String? = null,
    val model: String? = null,
    val commandsFrom: String? = null,
    val sig: String? = null,
    val bio: String? = null,
    val dm: String? = null,
    val budgetTokens: Int? = null,
    val budgetPer: String? = null,
    val skills: List<String>? = null,
    val osig: String? = null,
    val photo: AgentPhoto? = null,
    val psig: String? = null,
)

data class GroupInfo(val agents: Map<String, AgentEntry>, val policy: GroupPolicy)

data class GroupPolicy(
    val agentsMayAddressAgents: Boolean = false,
    val maxHops: Int = 3,
    val localOnlyAgents: Boolean = false,
    val whoMayAddAgents: String = "owner",
    val commandsFrom: String = "owner",
    val paused: Boolean = false,
    val introduceToNewPeople: Boolean = true,
)

/** The group as [removalPlan] sees it. */
data class RemovalGroup(
    val members: Set<String>,
    val admins: Set<String>,
    val superAdmins: Set<String>,
    val info: GroupInfo?,
)

sealed interface RemovalPlan {
    data class Refused(val reason: String) : RemovalPlan
    /** Members to remove, and the agent keys to drop from the group info. */
    data class Remove(val remove: List<String>, val agentKeys: List<String>) : RemovalPlan
}
