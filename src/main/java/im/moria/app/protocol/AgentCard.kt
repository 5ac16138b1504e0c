/*
 * Builds, checks and compares signed agent cards, which are the signature-covered subset of an
 * AgentEntry. cardPayload filters the entry JSON down to CARD_FIELDS, and the two message builders
 * put different version headers in front of its canonical text, so the agent and operator messages
 * always differ. Incoming JSON goes through validateAgentCard and parseAgentCard, and then
 * checkCard works out its trust level. entryFromCard merges the card with the stored entry's local
 * settings, and sameCard lets callers detect a card that has not changed.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The agent card: the subset of [AgentEntry] fields that the card signatures cover. */
val CARD_FIELDS = listOf("name", "operator", "egress", "runtime", "model", "bio", "dm", "skills")

/** The entry's JSON restricted to [CARD_FIELDS], in the entry JSON's own field order. */
fun cardPayload(entry: AgentEntry): JsonObject = JsonObject(agentEntryJson(entry).filterKeys { it in CARD_FIELDS })

/** Agent-signature message for `entry` — binds the agent to the card fields (no `from`: the
 *  signer is implied by the signature). */
fun agentCardMessage(entry: AgentEntry): String = "moria agent card v1\n${canonical(cardPayload(entry))}"

/** Operator-signature message — the operator endorses the agent's self-description. */
fun operatorCardMessage(entry: AgentEntry): String = "moria agent operator v1\n${canonical(cardPayload(entry))}"

/** Strip the profile-mutation metadata, returning a copy carrying only the card fields and
 *  signatures (or null when the agent has not yet signed one). `photo` and `psig` are kept
 *  only as a pair. */
fun cardOf(entry: AgentEntry): AgentEntry? {
    // Without an agent signature there is no card, which is why entryFromCard falls back to the
    // whole entry.
    if (entry.sig == null) return null
    // A photo without its psig, or a psig without its photo, is dropped: a set photo with a null
    // psig gives null for both.
    val p = if (entry.photo != null && entry.psig != null) entry.photo else null
    val ps = if (p != null) entry.psig else null
    // Only the fields named here are carried over, and every other property takes its constructor
    // default.
    return AgentEntry(
        entry.name, entry.operator, entry.egress, entry.runtime, entry.model,
        sig = entry.sig, bio = entry.bio, dm = entry.dm,
        skills = entry.skills, osig = entry.osig,
        photo = p, psig = ps,
    )
}

/** The signed wire object: the card payload fields, then sig/osig and — only when BOTH photo
 *  and psig are present — photo then psig. */
fun agentCardJson(card: AgentEntry): JsonObject = buildJsonObject {
    // Payload keys come first, in entry-JSON order, so the wire object begins with exactly the
    // fields the signatures cover.
    cardPayload(card).forEach { (k, v) -> put(k, v) }
    card.sig?.let { put("sig", it) }
    card.osig?.let { put("osig", it) }
    // This is the same pair rule as in cardOf, so a lone photo or psig never reaches the wire.
    if (card.photo != null && card.psig != null) {
        put("photo", buildJsonObject { put("url", card.photo.url); put("sha256", card.photo.sha256) })
        put("psig", card.psig)
    }
}

/** Structural check only (no crypto, no network). Empty when valid. */
fun validateAgentCard(c: JsonElement?): List<String> {
    // A null or non-object element fails here with a single error, and no further checks run.
    val o = c as? JsonObject ?: return listOf("card is not an object")
    val errs = mutableListOf<String>()
    if (parseAgentEntry(o) == null) errs += "card: not a valid agent entry"
    // The errors add up, so an entry that does not parse and has a numeric or missing sig reports
    // both.
    if ((o["sig"] as? JsonPrimitive)?.isString != true) errs += "card: sig is required"
    return errs
}

/** Parse + validate per [validateAgentCard], returning only the card part of the entry. */
fun parseAgentCard(c: JsonElement?): AgentEntry? {
    // Any validation error gives null, so c is a non-null JSON object below and the !! holds.
    if (validateAgentCard(c).isNotEmpty()) return null
    val entry = parseAgentEntry(c!!) ?: return null
    return cardOf(entry)
}

/**
 * Verify a card's signatures. [agentInboxId] is who the card claims to be: `sig` must recover
 * to an address bound to that inbox id, and `osig`, when present, to an address bound to the
 * card's operator.
 */
suspend fun checkCard(
    entry: AgentEntry,
    agentInboxId: String,
    addressesOf: suspend (inboxId: String) -> List<String>,
    recover: suspend (message: String, sigHex: String) -> String,
): CardTrust {
    // True only when the address recovered from the signature matches one bound to inboxId,
    // ignoring case. A throwing recover or addressesOf counts as not signed instead of
    // propagating.
    suspend fun signedBy(signature: String, message: String, inboxId: String): Boolean {
        val who = runCatching { recover(message, signature) }.getOrNull() ?: return false
        // An unvalidatable membership is simply not proven
        val addrs = runCatching { addressesOf(inboxId) }.getOrDefault(emptyList())
        return addrs.any { it.equals(who, ignoreCase = true) }
    }

    // The result is chosen in this order: no sig gives Unsigned, a failing sig gives Invalid, a
    // good sig without osig gives AgentOnly, and otherwise the osig decides between Verified and
    // Invalid.
    val sig = entry.sig ?: return CardTrust.Unsigned
    if (!signedBy(sig, agentCardMessage(entry), agentInboxId)) {
        return CardTrust.Invalid
    }
    val osig = entry.osig ?: return CardTrust.AgentOnly
    // The operator inbox id comes from the card itself, and osig is checked against the operator
    // message, not the agent one.
    return if (signedBy(osig, operatorCardMessage(entry), entry.operator)) {
        CardTrust.Verified
    } else {
        CardTrust.Invalid
    }
}

/** Build the AgentEntry to persist: the card's fields and signatures (see [cardOf], or the
 *  card itself when unsigned) plus the previous entry's local `commandsFrom` and budget
 *  settings, which are not part of the signed card. */
fun entryFromCard(card: AgentEntry, previous: AgentEntry? = null): AgentEntry =
    (cardOf(card) ?: card).copy(
        commandsFrom = previous?.commandsFrom,
        budgetTokens = previous?.budgetTokens,
        budgetPer = previous?.budgetPer,
    )

/** True iff a previously stored entry carries the same card: same signatures, same canonical
 *  payload and same photo. */
fun sameCard(entry: AgentEntry?, card: AgentEntry): Boolean =
    entry != null &&
        entry.sig == card.sig &&
        (entry.osig ?: "") == (card.osig ?: "") &&
        canonical(cardPayload(entry)) == canonical(cardPayload(card)) &&
        (entry.psig ?: "") == (card.psig ?: "") &&
        entry.photo == card.photo

/** What [checkCard] proved about a card. */
enum class CardTrust { Unsigned, Invalid, AgentOnly, Verified }
