/*
 * Tests alertsFor, which compares an earlier workspace snapshot with a later one and returns an
 * Alert for each new message or pending approval the user should hear about. Each call gets the id
 * of the chat on screen and a function giving each chat's rule: "all", "mentions" or "off". The
 * shared fixture has one group and one DM with Ana. The after helper builds the later snapshot by
 * adding messages and approvals to it, so only those differ between the two states.
 */
package im.moria.app.core

import im.moria.app.model.Approval
import im.moria.app.model.Conversation
import im.moria.app.model.ConversationKind
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.model.Person
import im.moria.app.model.Risk
import im.moria.app.model.Role
import im.moria.app.model.WorkspaceState
import kotlin.test.Test
import kotlin.test.assertEquals

class AlertsTest {
    private val me = Person("me", "Sam", "sam", Role.Owner, isYou = true)
    private val ana = Person("ana", "Ana", "ana", Role.Member)
    private val group = Conversation("g", "Team", listOf("me", "ana"), emptyList())
    private val dm = Conversation("d", "Ana", listOf("me", "ana"), emptyList(), kind = ConversationKind.Dm, peerId = "ana")
    private val before = WorkspaceState(me = me, people = listOf(me, ana), conversations = listOf(group, dm))

    private fun text(id: String, cid: String, from: String?, text: String, inReplyTo: String? = null) =
        Message(id, cid, from, MessageBody.Text(text), 0, inReplyTo = inReplyTo)

    private fun after(vararg m: Message, approvals: List<Approval> = emptyList()) =
        before.copy(messages = m.groupBy { it.conversationId }, approvals = approvals)

    @Test
    fun newMessagesFromOthersAlert() {
        // Only 1 and 3 should alert. 2 is the user's own message and 4 is a notice with no sender.
        // Group alerts are titled "Ana in Team", DM alerts just "Ana", and ids carry an "m:"
        // prefix.
        val next = after(text("1", "g", "ana", "hello"), text("2", "g", "me", "mine"), text("3", "d", "ana", "psst"),
            Message("4", "g", null, MessageBody.Notice("joined"), 0))
        assertEquals(
            listOf(Alert("m:1", "g", "Ana in Team", "hello"), Alert("m:3", "d", "Ana", "psst")),
            alertsFor(before, next, null) { "all" },
        )
        // With no earlier snapshot there is nothing to compare against, so the first state alerts
        // nothing.
        assertEquals(emptyList(), alertsFor(null, next, null) { "all" })
        // The same state on both sides has nothing new.
        assertEquals(emptyList(), alertsFor(next, next, null) { "all" })
    }

    @Test
    fun rulesAndTheOpenChat() {
        val next = after(text("0", "g", "me", "my question"), text("1", "g", "ana", "plain"),
            text("2", "g", "ana", "hey @SAM"), text("3", "g", "ana", "answer", inReplyTo = "0"), text("4", "d", "ana", "dm"))
        // In mentions mode, "plain" stays silent, "@SAM" matches the handle sam regardless of
        // case, and a reply to the user's message 0 counts. The DM alerts as well.
        assertEquals(listOf("m:2", "m:3", "m:4"), alertsFor(before, next, null) { "mentions" }.map { it.id })
        // The rule is looked up per chat id, so "off" silences only the group.
        assertEquals(listOf("m:4"), alertsFor(before, next, null) { if (it == "g") "off" else "all" }.map { it.id })
        // Passing "g" as the open chat suppresses its alerts, even with every rule set to "all".
        assertEquals(listOf("m:4"), alertsFor(before, next, "g") { "all" }.map { it.id })
    }

    @Test
    fun newPendingApprovalsAlertEvenInMentionsMode() {
        // The approval's sender id is resolved to the person's name in the title, and its id gets
        // an "a:" prefix.
        val ap = Approval("a1", "g", "ana", null, "Push branch", "", Risk.Medium)
        assertEquals(
            listOf(Alert("a:a1", "g", "Approval needed: Ana", "Push branch")),
            alertsFor(before, after(approvals = listOf(ap)), null) { "mentions" },
        )
        // "off" silences approvals as well; only "mentions" lets them through.
        assertEquals(emptyList(), alertsFor(before, after(approvals = listOf(ap)), null) { "off" })
    }
}
