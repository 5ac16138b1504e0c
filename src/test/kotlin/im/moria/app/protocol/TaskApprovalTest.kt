/*
 * Tests the task and approval protocols. foldTasks and foldApprovals take timestamped messages
 * from three inbox ids and an authorizer that treats bot as the agent. They build per-id state,
 * keep rejected messages on the task or approval as ignored, and put messages that attach to
 * nothing in orphans. Encoding, fallback text and the validators' ordered error lists are checked
 * as well.
 */
package im.moria.app.protocol

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class TaskApprovalTest {
    private val alice = "a".repeat(64)
    private val bob = "d".repeat(64)
    private val bot = "b".repeat(64)
    /**
     * Only the bot id counts as the agent for the authorizer, which drives the not-authorized and
     * requester outcomes below.
     */
    private val auth = defaultAuthorizer { it == bot }
    /**
     * Incremented on every msg call, so each message gets a distinct id m0, m1 and so on within
     * the test instance.
     */
    private var n = 0

    /** A message from [sender] at [at] whose body is `{"v":1,` + [json] + `}`. */
    private fun msg(sender: String, at: Long, json: String) = FoldInput("m${n++}", sender, at, parseBody("""{"v":1,$json}"""))

    @Test fun taskFoldRunsCreateClaimStatusResult() {
        // The 50.5 progress fails validation and goes to orphans as "invalid", so progress stays
        // 50. updatedAt follows the last accepted message, which is at 5.
        val fold = foldTasks(listOf(
            msg(alice, 1, """"kind":"create","taskId":"t1","title":"Fix","assignee":"$bot","due":5000"""),
            msg(bot, 2, """"kind":"claim","taskId":"t1""""),
            msg(bot, 3, """"kind":"status","taskId":"t1","state":"in_progress","progress":50"""),
            msg(bot, 4, """"kind":"status","taskId":"t1","state":"in_progress","progress":50.5"""),
            msg(bot, 5, """"kind":"result","taskId":"t1","summary":"done","links":[{"url":"https://ex.com/pr"}]"""),
        ), auth)
        val t = fold.tasks.getValue("t1")
        assertEquals("done", t.state)
        assertEquals(50, t.progress)
        assertEquals(5000L, t.due)
        assertEquals(TaskResult("done", null, null), t.result)
        assertEquals(listOf(Link("https://ex.com/pr")), t.links)
        assertEquals(listOf("create", "claim", "status", "result"), t.events.map { it.kind })
        assertEquals(listOf("invalid"), fold.orphans.map { it.reason })
        assertEquals(5L, t.updatedAt)
    }

    @Test fun taskFoldRejections() {
        // The expected outcomes, traced: the claim at 0 precedes the create, so it is an orphan
        // "unknown-task", and Bob's child of p is an orphan "bad-parent". On p, the second create
        // is a duplicate, Bob's cancel is not-authorized and his second claim is already-claimed.
        // His first claim makes him assignee. On c1, Bob is not-assignee, the bot's status before
        // claiming is bad-state and Bob's assign is not-authorized. The bot's claim after Alice's
        // cancel is terminal.
        val fold = foldTasks(listOf(
            msg(bob, 0, """"kind":"claim","taskId":"p""""),
            msg(alice, 1, """"kind":"create","taskId":"p","title":"Parent""""),
            msg(alice, 2, """"kind":"create","taskId":"p","title":"Again""""),
            msg(bob, 3, """"kind":"create","taskId":"c0","title":"Not mine","parent":"p""""),
            msg(alice, 4, """"kind":"create","taskId":"c1","title":"Child","parent":"p","assignee":"$bot""""),
            msg(bob, 5, """"kind":"claim","taskId":"c1""""),
            msg(bot, 6, """"kind":"status","taskId":"c1","state":"blocked""""),
            msg(bob, 7, """"kind":"assign","taskId":"c1","assignee":"$bob""""),
            msg(bob, 8, """"kind":"cancel","taskId":"p""""),
            msg(bob, 9, """"kind":"claim","taskId":"p""""),
            msg(bob, 10, """"kind":"claim","taskId":"p""""),
            msg(alice, 11, """"kind":"cancel","taskId":"p","note":"stop""""),
            msg(bot, 12, """"kind":"claim","taskId":"c1""""),
        ), auth)
        assertEquals(listOf("unknown-task", "bad-parent"), fold.orphans.map { it.reason })
        val p = fold.tasks.getValue("p")
        val c = fold.tasks.getValue("c1")
        assertEquals(listOf("duplicate", "not-authorized", "already-claimed"), p.ignored.map { it.reason })
        assertEquals(listOf("not-assignee", "bad-state", "not-authorized", "terminal"), c.ignored.map { it.reason })
        assertEquals("cancelled" to "stop", p.state to p.note)
        assertEquals("cancelled", c.state, "cancel cascades to children")
        assertEquals(bob, p.assignee)
    }

    @Test fun taskValidationAndEncoding() {
        val ok = parseBody("""{"v":1,"kind":"status","taskId":"t1","state":"blocked"}""")
        val e = encodeTask(ok)
        assertTrue(isTaskType(e.contentType))
        assertEquals("Task t1: status blocked", e.fallback)
        // The fallback names the task and state, the content has sorted keys, and decodeBody
        // restores the parsed body.
        assertEquals("""{"kind":"status","state":"blocked","taskId":"t1","v":1}""", e.content.decodeToString())
        assertEquals(ok, decodeBody(e))
        assertEquals(listOf("v must be 1", "taskId must be 1..64 chars", "kind is unknown"),
            validateTask(parseBody("""{"kind":"poke"}""")))
        // Problems are listed in a fixed order: fields not allowed for the kind first, then the
        // range checks.
        assertEquals(listOf("title is not allowed for claim", "progress is not allowed for claim",
            "assignee is not allowed for claim", "title must be 1..200 chars", "assignee must be an inbox id",
            "progress must be 0..100"),
            validateTask(parseBody("""{"v":1,"kind":"claim","taskId":"t","title":"","progress":101,"assignee":"B"}""")))
        assertEquals(listOf("artifacts must be <= 32 strings of <= 512 chars", "links must be 1..8 entries"),
            validateTask(parseBody("""{"v":1,"kind":"result","taskId":"t","summary":"s","artifacts":["a",1],"links":[]}""")))
        // encodeTask throws on an invalid body, and parseBody throws when the JSON is not an
        // object.
        assertFailsWith<InvalidAgentMessage> { encodeTask(parseBody("""{"v":1,"kind":"claim"}""")) }
        assertFailsWith<InvalidAgentMessage> { parseBody("[]") }
    }

    @Test fun approvalFoldDecidesOnce() {
        // Alice's modify sets state "modified" and keeps her params apart from the request's.
        // Bob's later deny is ignored as already-decided. now = 5 is before expiresAt 1000.
        val fold = foldApprovals(listOf(
            msg(bot, 1, """"kind":"request","approvalId":"a1","action":"deploy","risk":"high","expiresAt":1000,"params":{"env":"prod"}"""),
            msg(alice, 2, """"kind":"decision","approvalId":"a1","decision":"modify","params":{"env":"staging"},"note":"not prod""""),
            msg(bob, 3, """"kind":"decision","approvalId":"a1","decision":"deny""""),
        ), auth, now = 5)
        val a = fold.approvals.getValue("a1")
        assertEquals("modified", a.state)
        assertEquals(alice to "modify", a.decidedBy to a.decision)
        assertEquals("""{"env":"staging"}""", a.decisionParams.toString())
        assertEquals("""{"env":"prod"}""", a.params.toString())
        assertEquals(listOf("already-decided"), a.ignored.map { it.reason })
        assertEquals("Approval requested: deploy (high)", encodeApproval(parseBody(
            """{"v":1,"kind":"request","approvalId":"a1","action":"deploy","risk":"high","expiresAt":1000}""")).fallback)
    }

    @Test fun approvalFoldRejections() {
        // The decision for unknown x is an orphan, and the "maybe" decision is the "invalid"
        // orphan. The 1000.5 request is accepted and read as 1000, so the later request is a
        // duplicate. On a1, the bot is not-authorized, Alice as requester may not decide, and
        // Bob's decision at 1001 is past expiresAt 1000. a2 expires because now equals its
        // expiresAt.
        val fold = foldApprovals(listOf(
            msg(alice, 0, """"kind":"decision","approvalId":"x","decision":"approve""""),
            msg(alice, 1, """"kind":"request","approvalId":"a1","action":"pay","risk":"low","expiresAt":1000.5"""),
            msg(alice, 2, """"kind":"request","approvalId":"a1","action":"pay","risk":"low","expiresAt":9"""),
            msg(bot, 3, """"kind":"decision","approvalId":"a1","decision":"approve""""),
            msg(alice, 4, """"kind":"decision","approvalId":"a1","decision":"approve""""),
            msg(bob, 1001, """"kind":"decision","approvalId":"a1","decision":"approve""""),
            msg(bob, 5, """"kind":"request","approvalId":"a2","action":"pay","risk":"medium","expiresAt":2000"""),
            msg(alice, 6, """"kind":"decision","approvalId":"a2","decision":"maybe""""),
        ), auth, now = 2000)
        assertEquals(listOf("unknown-approval", "invalid"), fold.orphans.map { it.reason })
        val a1 = fold.approvals.getValue("a1")
        assertEquals(1000L, a1.expiresAt)
        assertEquals(listOf("duplicate", "not-authorized", "requester", "expired"), a1.ignored.map { it.reason })
        assertEquals("expired", a1.state)
        assertEquals("expired", fold.approvals.getValue("a2").state, "pending at expiresAt == now expires")
        // The validator reports the missing approvalId first, then the fields required or
        // forbidden for a request, then the non-number expiresAt and the unknown decision.
        assertEquals(listOf("approvalId must be 1..64 chars", "action is required for request",
            "risk is required for request", "decision is not allowed for request", "expiresAt must be a number",
            "decision is unknown"),
            validateApproval(parseBody("""{"v":1,"kind":"request","decision":"x","expiresAt":"soon"}""")))
    }
}
