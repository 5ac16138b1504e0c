/*
 * Tests the agent-message protocol: canonical JSON encoding and decoding, validate's ordered list
 * of problems, lenient parsing that turns wrongly typed fields into values validate rejects,
 * counting hops along reply chains, and decideTrigger's choice of whether the bot acts. Ids are
 * 64-character strings of one repeated letter, and isAgent treats every id except the human's as
 * an agent.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AgentMessageTest {
    private val human = "a".repeat(64)
    private val bot = "b".repeat(64)
    private val agent = "c".repeat(64)
    private val isAgent = { id: String -> id != human }

    @Test fun encodesCanonicallyAndDecodesBack() {
        val m = AgentMessage("hi", addressedTo = listOf(bot), hopHint = 2, usage = Usage(3, 4),
            options = listOf(QuickOption("yes", "Yes", true), QuickOption("no", "No")))
        val e = encodeAgentMessage(m)
        assertTrue(isAgentMessageType(e.contentType))
        assertEquals(mapOf("encoding" to "utf-8"), e.parameters)
        assertEquals("hi", e.fallback)
        // Keys are sorted, so v comes last; absent fields are left out, and usage is written as
        // in/out.
        assertEquals("""{"addressedTo":["$bot"],"hopHint":2,"options":[{"id":"yes","label":"Yes","recommended":true},""" +
            """{"id":"no","label":"No"}],"text":"hi","usage":{"in":3,"out":4},"v":1}""", e.content.decodeToString())
        assertEquals(m, decodeAgentMessage(e))
    }

    @Test fun validateReportsEveryProblemAndEncodeRefuses() {
        // Each field breaks one rule, so validate returns one message per rule in a fixed order,
        // from v through choice; whitespace-only text fails the text rule.
        val bad = AgentMessage(" ", addressedTo = listOf(human, "X", human), trigger = "poke", hopHint = 256,
            usage = Usage(-1, 0), options = emptyList(), choice = "ok", v = 2)
        assertEquals(listOf("v must be 1", "text must be a string of 1..16000 chars",
            "addressedTo must not contain the sender", "addressedTo entries must be 64-char lower-case hex inbox ids",
            "addressedTo has duplicates", "trigger is unknown", "hopHint must be an integer 0..255",
            "usage must be {in, out} with non-negative integer token counts", "options must be an array of 1..6",
            "choice needs inReplyTo"), validate(bad, senderInboxId = human))
        assertFailsWith<InvalidAgentMessage> { encodeAgentMessage(bad) }
        // 17 distinct lower-case hex ids of 64 characters each: only the count limit fails.
        assertEquals(listOf("addressedTo must be an array of at most 16"),
            validate(AgentMessage("x", addressedTo = List(17) { "%064x".format(it) })))
    }

    @Test fun parseTurnsBadTagsIntoRejectedValues() {
        // Wrong types become sentinels: text 5 gives "", [1] gives [""], "3" gives hopHint 256,
        // usage 7 gives Usage(-1, -1), {} gives empty options and "x" gives v -1. The unknown
        // "extra" key is ignored. Only a non-object body throws.
        val m = parseAgentMessage("""{"text":5,"addressedTo":[1],"hopHint":"3","usage":7,"options":{},"v":"x","extra":1}""")
        assertEquals(AgentMessage("", addressedTo = listOf(""), hopHint = 256, usage = Usage(-1, -1),
            options = emptyList(), v = -1), m)
        // The six sentinels each produce one problem.
        assertEquals(6, validate(m).size)
        assertFailsWith<InvalidAgentMessage> { parseAgentMessage("[1]") }
    }

    @Test fun quickOptionsDecodeAndOnlyOneRecommended() {
        fun opt(s: String) = QuickOption.decode(Json.parseToJsonElement(s).jsonObject)
        // The string "true" is not a JSON boolean, so recommended decodes as false.
        assertEquals(QuickOption("go", "Go", false), opt("""{"id":"go","label":"Go","recommended":"true"}"""))
        assertEquals(QuickOption("", "", null), QuickOption.decode(null))
        val msg = AgentMessage("pick", options = listOf(QuickOption("a", "A", true), QuickOption("b", "B", false),
            QuickOption("a", "again"), QuickOption("C!", "bad")))
        // An explicit false recommended fails, "a" appears twice, and "C!" breaks the id pattern;
        // one message per rule, even though several entries break them.
        assertEquals(listOf("options recommended must be true when present", "options ids must be unique",
            "options entries must be {id: a-z0-9_- 1..32, label: 1..40 chars}"), validate(msg))
        assertEquals(listOf("at most one option may be recommended"),
            validate(AgentMessage("pick", options = listOf(QuickOption("a", "A", true), QuickOption("b", "B", true)))))
        assertTrue(validate(AgentMessage("a", inReplyTo = "m1", choice = "go")).isEmpty())
    }

    @Test fun hopCountsTheAgentReplyChain() {
        // Chain: h from the human, a1 from bot replying to h, a2 from agent replying to a1. The
        // expected hop of 1 for a2 matches counting agent parents up the chain until a human's
        // message: a1 counts, h stops. nextHop is one more for an agent's message and 0 for a
        // human's.
        val msgs = mapOf("h" to HopInput(human, null, null), "a1" to HopInput(bot, "h", null), "a2" to HopInput(agent, "a1", null))
        assertEquals(1, hop(msgs.getValue("a2"), isAgent, msgs::get))
        assertEquals(2, nextHop(msgs.getValue("a2"), isAgent, msgs::get))
        assertEquals(0, nextHop(msgs.getValue("h"), isAgent, msgs::get))
        // nextHop 2 exceeds maxHops 1, so no reply is allowed.
        assertFalse(mayReply(msgs.getValue("a2"), isAgent, msgs::get, maxHops = 1))
        assertEquals(3, hop(HopInput(bot, "a1", 3), isAgent, msgs::get), "the hint raises the count")
        assertEquals(1, hop(HopInput(bot, "a1", 0), isAgent, msgs::get), "the hint never lowers it")
        val cycle = mapOf("x" to HopInput(bot, "y", null), "y" to HopInput(agent, "x", null))
        // x and y reply to each other forever; the count stops at 64 rather than looping.
        assertEquals(64, hop(cycle.getValue("x"), isAgent, cycle::get))
    }

    /**
     * Fixes the bot as self with display name "bot" and legacy text mentions on, so each test
     * varies only the sender and the message.
     */
    private fun decide(sender: String, body: AgentMessage? = null, text: String? = null, direct: Boolean = false,
                       a2a: Boolean = false, hopHint: Int? = null, known: Map<String, HopInput> = emptyMap()) =
        decideTrigger(TriggerInput(self = bot, sender = sender, body = body, text = text, name = "bot", direct = direct,
            isAgent = isAgent, agentsMayAddressAgents = a2a, legacyTextMentions = true, lookup = known::get,
            hopHint = hopHint))

    @Test fun triggerActsOnAHumanReplyToTheBot() {
        // m1 was sent by the bot, so a human reply to it triggers with hop 0.
        val d = decide(human, AgentMessage("thanks", inReplyTo = "m1"), known = mapOf("m1" to HopInput(bot, null, null)))
        assertEquals(TriggerDecision(true, TriggerReason.REPLY, 0), d)
    }

    @Test fun triggerRules() {
        assertEquals(TriggerReason.OWN_MESSAGE, decide(bot, AgentMessage("me")).reason)
        // The body addresses its own sender, which validate rejects.
        assertEquals(TriggerReason.INVALID_BODY, decide(human, AgentMessage("x", addressedTo = listOf(human))).reason)
        assertEquals(TriggerDecision(true, TriggerReason.ADDRESSED, 0), decide(human, AgentMessage("x", addressedTo = listOf(bot))))
        assertEquals(TriggerReason.NOT_ADDRESSED, decide(human, AgentMessage("x", inReplyTo = "unknown")).reason)
        assertEquals(TriggerReason.DIRECT, decide(human, AgentMessage("x"), direct = true).reason)
        // "@Bot" matches the name "bot" despite the capital and the comma; "@bobby" only starts
        // with the name and does not match.
        assertEquals(TriggerReason.LEGACY_MENTION, decide(human, text = "hey @Bot, look").reason)
        assertEquals(TriggerReason.NOT_ADDRESSED, decide(human, text = "hey @bobby").reason)
        val toBot = AgentMessage("x", addressedTo = listOf(bot))
        // An agent sender gives hop 1; with agent-to-agent addressing off the bot declines.
        assertEquals(TriggerDecision(false, TriggerReason.AGENT_TO_AGENT_OFF, 1), decide(agent, toBot))
        assertEquals(TriggerDecision(true, TriggerReason.ADDRESSED, 1), decide(agent, toBot, a2a = true))
        // Hint 3 raises the hop to 4, which the trigger refuses.
        assertEquals(TriggerDecision(false, TriggerReason.HOP_LIMIT, 4), decide(agent, toBot, a2a = true, hopHint = 3))
    }
}
