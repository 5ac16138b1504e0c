package im.moria.app.protocol

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GroupTest {
    private val owner = "a".repeat(64)
    private val op = "c".repeat(64)
    private val bot = "b".repeat(64)
    private val bot2 = "e".repeat(64)
    private val member = "d".repeat(64)
    private val sig = "0x" + "1".repeat(130)
    private val osig = "0x" + "2".repeat(130)
    private val photo = AgentPhoto("https://ex.com/p.jpg", "f".repeat(64))
    private val entry = AgentEntry("helper", op, "local", runtime = "node", commandsFrom = "admins", sig = sig,
        bio = "", dm = "groups", budgetTokens = 5000, budgetPer = "day", skills = listOf("code"), osig = osig,
        photo = photo, psig = sig)
    /**
     * bot carries every optional field and bot2 only the required ones; the policy departs from
     * its defaults in three places.
     */
    private val info = GroupInfo(mapOf(bot to entry, bot2 to AgentEntry("Other", op, "third_party")),
        GroupPolicy(agentsMayAddressAgents = true, maxHops = 5, paused = true))

    @Test fun groupInfoRoundTripsCanonically() {
        val s = serializeGroupInfo(info)
        // Agents are keyed by id in sorted order and the budget nests as {per, tokens}.
        assertTrue(s.startsWith("""{"agents":{"$bot":{"bio":"","budget":{"per":"day","tokens":5000},"commandsFrom":"admins","""))
        assertTrue(s.endsWith(""""policy":{"agentsMayAddressAgents":true,"commandsFrom":"owner","introduceToNewPeople":true,""" +
            """"localOnlyAgents":false,"maxHops":5,"paused":true,"whoMayAddAgents":"owner"},"v":1}"""))
        assertEquals(info, parseGroupInfo(s))
        // An empty policy object gives GroupPolicy() defaults.
        assertEquals(GroupInfo(emptyMap(), GroupPolicy()), parseGroupInfo("""{"v":1,"agents":{},"policy":{}}"""))
    }

    @Test fun groupInfoIsAllOrNothing() {
        val good = """{"name":"a","operator":"$op","egress":"local"}"""
        fun g(agents: String = """{"$bot":$good}""", policy: String = "{}", v: String = "1") =
            parseGroupInfo("""{"v":$v,"agents":$agents,"policy":$policy}""")
        assertTrue(g() != null)
        // Any one bad part rejects the whole info: v 2, a non-hex key, two agents whose names
        // differ only in case, maxHops 17, null paused, an unknown whoMayAddAgents, a numeric
        // commandsFrom, or a body that is not an object.
        for (bad in listOf(g(v = "2"), g(agents = """{"B":$good}"""), g(agents = """{"$bot":$good,"$bot2":${good.replace("\"a\"", "\"A\"")}}"""),
            g(policy = """{"maxHops":17}"""), g(policy = """{"paused":null}"""), g(policy = """{"whoMayAddAgents":"anyone"}"""),
            g(policy = """{"commandsFrom":1}"""), parseGroupInfo("[]"), parseGroupInfo(""), parseGroupInfo("{"))) assertNull(bad)
        for (field in listOf(""""runtime":""""", """"dm":"all"""", """"sig":"0x12"""", """"bio":"${"x".repeat(281)}"""",
            """"budget":{"tokens":0,"per":"day"}""", """"budget":{"tokens":"5","per":"day"}""", """"budget":{"tokens":5}""",
            """"skills":[${List(9) { "\"s\"" }.joinToString(",")}]""", """"skills":[""]""", """"photo":{"url":"ftp://x","sha256":"${"f".repeat(64)}"}""",
            """"commandsFrom":null""")) {
            // dropLast(1) removes the closing brace so each bad field is appended to an otherwise
            // valid entry.
            assertNull(parseAgentEntry(Json.parseToJsonElement(good.dropLast(1) + ",$field}")), field)
        }
    }

    @Test fun removalPlans() {
        // owner is super admin, op is admin and operates both agents, bot is a member and bot2
        // exists only in info.
        val g = RemovalGroup(members = setOf(owner, op, bot, member), admins = setOf(op), superAdmins = setOf(owner), info = info)
        // Removing the operator also removes the operator's agents that are members (bot) and
        // every info entry they operate (bot, bot2).
        assertEquals(RemovalPlan.Remove(listOf(op, bot), listOf(bot, bot2)), removalPlan(g, owner, op))
        assertEquals(RemovalPlan.Remove(listOf(bot), listOf(bot)), removalPlan(g, op, bot))
        // bot2 is not a member, so only its entry goes.
        assertEquals(RemovalPlan.Remove(emptyList(), listOf(bot2)), removalPlan(g, op, bot2))
        assertEquals(RemovalPlan.Remove(listOf(member), emptyList()), removalPlan(g, owner, member))
        assertEquals(RemovalPlan.Refused("self"), removalPlan(g, op, op))
        // Neither a member nor an agent in info, so the removal is refused.
        assertEquals(RemovalPlan.Refused("not-member"), removalPlan(g, op, "9".repeat(64)))
        assertEquals(RemovalPlan.Refused("not-admin"), removalPlan(g, member, bot))
        assertEquals(RemovalPlan.Refused("owner"), removalPlan(g, op, owner))
    }

    @Test fun commandGate() {
        // Without info, or for an agent it lists nothing about, commands are allowed.
        assertTrue(mayCommand(null, bot, member, false))
        assertTrue(mayCommand(info, "9".repeat(64), member, false))
        assertTrue(mayCommand(info, bot, member, senderIsAdmin = true), "per-agent admins")
        assertFalse(mayCommand(info, bot, member, senderIsAdmin = false))
        assertTrue(mayCommand(info, bot2, op, false), "the operator always")
        // bot2 sets no commandsFrom, so the policy's default "owner" applies: the operator may
        // command it and an admin may not.
        assertFalse(mayCommand(info, bot2, member, true), "policy owner")
        assertTrue(mayCommand(info.copy(policy = GroupPolicy(commandsFrom = "anyone")), bot2, member, false))
    }

    @Test fun instructionsEncodeParseAndHistory() {
        val g = GroupInstructions(2, "Be kind", mapOf(bot to InstructionSection("Helper", "Review PRs")), owner, 100)
        val s = encodeGroupInstructions(g)
        assertEquals("""{"agents":{"$bot":{"name":"Helper","text":"Review PRs"}},"at":100,"editor":"$owner","text":"Be kind","v":1,"version":2}""", s)
        assertEquals(g, parseGroupInstructions(s))
        // 17 = 7 characters of "Be kind" plus 10 of "Review PRs".
        assertEquals(17, instructionsLength(g.text, g.agents))
        assertEquals("Ann updated the group instructions (v2)", instructionsFallback(g, "Ann"))
        // Blank text with no agent sections reads as cleared, and an empty name becomes "Someone".
        assertEquals("Someone cleared the group instructions (v3)", instructionsFallback(g.copy(version = 3, text = " ", agents = emptyMap()), ""))
        // A reshare produces no fallback.
        assertNull(instructionsFallback(g.copy(reshare = true), "Ann"))
        assertEquals(AgentInstructions(2, "Be kind", "Review PRs"), instructionsFor(g, bot))
        assertEquals(AgentInstructions(2, "", "Review PRs"), instructionsFor(g.copy(text = ""), bot))
        // With blank group text and no section for member there is nothing to give.
        assertNull(instructionsFor(g.copy(text = " "), member))

        val v1 = g.copy(version = 1)
        val events = listOf(InstructionsEvent("e3", owner, 30, g), InstructionsEvent("e2", owner, 20, g.copy(text = "later copy")),
            InstructionsEvent("e1", owner, 10, v1), InstructionsEvent("e0", owner, 20, g), InstructionsEvent("x", member, 40, g.copy(version = 9)),
            InstructionsEvent("y", owner, 50, null))
        // Only owner's edits count: x (by member) and y (no body) are dropped. The expected e0
        // among the version 2 edits matches picking the earliest time (20) and then the smaller
        // id; versions are listed newest first.
        val history = instructionsHistory(events) { it == owner }
        assertEquals(listOf("e0", "e1"), history.map { it.id })
        assertEquals("e0", currentInstructions(events) { it == owner }?.id)
        assertNull(currentInstructions(emptyList()) { true })
    }

    @Test fun instructionsParseRejectsAnyBadField() {
        // A valid base; each case below adds or changes one field.
        val ok = """"v":1,"version":1,"text":"t","editor":"$owner","at":0"""
        assertTrue(parseGroupInstructions("{$ok}") != null)
        // Rejected: an explicit reshare false, a blank agent name, a non-hex key, 2000-character
        // text, agents as an array, 33 agent sections.
        for (extra in listOf(""""reshare":false""", """"agents":{"$bot":{"name":" ","text":"x"}}""", """"agents":{"B":{"name":"n","text":"x"}}""",
            """"agents":{"$bot":{"name":"n","text":"${"x".repeat(2000)}"}}""", """"agents":[]""",
            """"agents":{${(0..32).joinToString(",") { "\"%064x\":{\"name\":\"n\",\"text\":\"x\"}".format(it) }}}""")) {
            assertNull(parseGroupInstructions("{$ok,$extra}"), extra)
        }
        for (bad in listOf(ok.replace("\"v\":1", "\"v\":2"), ok.replace("\"version\":1", "\"version\":0"),
            ok.replace("\"at\":0", "\"at\":-1"), ok.replace("\"at\":0", "\"at\":0.5"), ok.replace(owner, "owner"))) {
            assertNull(parseGroupInstructions("{$bad}"), bad)
        }
        assertNull(parseGroupInstructions("not json"))
    }

    @Test fun cardsCarryTheSignedFieldsAndTrust() = runBlocking {
        // Only the signed fields appear, in fixed order; commandsFrom, budget, signatures and
        // photo are absent.
        val payload = """{"name":"helper","operator":"$op","egress":"local","runtime":"node","bio":"","dm":"groups","skills":["code"]}"""
        assertEquals(payload, cardPayload(entry).toString())
        assertEquals("moria agent card v1\n${canonical(Json.parseToJsonElement(payload))}", agentCardMessage(entry))
        assertTrue(operatorCardMessage(entry).startsWith("moria agent operator v1\n{\"bio\":\"\""))
        val card = parseAgentCard(agentCardJson(entry))!!
        // Cards leave out the local settings; entryFromCard takes them back from previous.
        assertEquals(entry.copy(commandsFrom = null, budgetTokens = null, budgetPer = null), card)
        assertEquals(entry, entryFromCard(card, previous = entry))
        assertTrue(sameCard(entry, card))
        assertFalse(sameCard(entry, card.copy(bio = "new")))
        assertFalse(sameCard(null, card))
        assertNull(cardOf(entry.copy(sig = null)))
        // Without psig the card carries no photo.
        assertEquals(null to null, cardOf(entry.copy(psig = null))!!.let { it.photo to it.psig })
        assertEquals(listOf("card: not a valid agent entry", "card: sig is required"), validateAgentCard(Json.parseToJsonElement("""{"sig":1}""")))
        assertEquals(listOf("card is not an object"), validateAgentCard(null))

        // The agent's card signature recovers to "a", the operator's to "O"; addresses match ignoring case.
        val recover: suspend (String, String) -> String = { msg, s -> if (s == sig && msg.startsWith("moria agent card")) "a" else if (s == osig) "O" else "?" }
        val addresses: suspend (String) -> List<String> = { id -> if (id == bot) listOf("A") else if (id == op) listOf("o") else emptyList() }
        assertEquals(CardTrust.Verified, checkCard(entry, bot, addresses, recover))
        assertEquals(CardTrust.AgentOnly, checkCard(entry.copy(osig = null), bot, addresses, recover))
        assertEquals(CardTrust.Unsigned, checkCard(entry.copy(sig = null), bot, addresses, recover))
        // The agent signature recovers to an address that bot2 does not have.
        assertEquals(CardTrust.Invalid, checkCard(entry, bot2, addresses, recover))
        // The operator slot holds the agent's signature, whose message starts with the operator
        // prefix, so it recovers to "?".
        assertEquals(CardTrust.Invalid, checkCard(entry.copy(osig = sig), bot, addresses, recover))
        // A failing address lookup yields Invalid instead of throwing.
        assertEquals(CardTrust.Invalid, checkCard(entry, bot, { error("down") }, recover))
    }

    @Test fun photoSignatureAndBytes() = runBlocking {
        assertEquals("moria agent photo v1\n$bot\n${"f".repeat(64)}\nhttps://ex.com/p.jpg", agentPhotoMessage(bot, photo))
        // Recovery succeeds only for this exact photo message, which binds the agent id, the hash
        // and the URL.
        val recover: suspend (String, String) -> String? = { msg, s -> if (s == sig && msg == agentPhotoMessage(bot, photo)) "A" else null }
        val addresses: suspend (String) -> List<String> = { listOf("a") }
        assertTrue(checkPhotoSig(entry, bot, addresses, recover))
        assertFalse(checkPhotoSig(entry, bot2, addresses, recover), "signed for another agent")
        assertFalse(checkPhotoSig(entry.copy(psig = null), bot, addresses, recover))
        assertFalse(checkPhotoSig(entry, bot, { throw IllegalStateException() }, recover))
        assertEquals(photo, parseAgentPhoto(Json.parseToJsonElement("""{"url":"https://ex.com/p.jpg","sha256":"${"f".repeat(64)}"}""")))
        assertNull(parseAgentPhoto(Json.parseToJsonElement("""{"url":"https://ex.com/p.jpg","sha256":"${"F".repeat(64)}"}""")))

        // Starts with the JPEG leading bytes 0xFF 0xD8 0xFF.
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 1)
        // The stub hash is upper case, yet it matches the photo's lower-case sha256, so the
        // comparison ignores case.
        val hash = { _: ByteArray -> "F".repeat(64) }
        assertTrue(photoBytesMatch(photo, jpeg, hash))
        assertFalse(photoBytesMatch(photo, byteArrayOf(1, 2, 3, 4), hash), "not a JPEG")
        // One byte more than MAX_AGENT_PHOTO_BYTES is refused.
        assertFalse(photoBytesMatch(photo, jpeg + ByteArray(MAX_AGENT_PHOTO_BYTES), hash), "too big")
        assertFalse(photoBytesMatch(photo, jpeg) { "0".repeat(64) })
    }
}
