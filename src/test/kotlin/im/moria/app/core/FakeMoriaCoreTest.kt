/*
 * Tests FakeMoriaCore through the same calls the screens make: accounts and invites, message
 * delivery, agent replies, files, reactions, approvals, chat rules, people, devices, enrollment,
 * paired computers and agent settings. Most tests start from demo(), and the rest build a bare
 * core or join through an invite. They read results from the state flow through small helper
 * extensions. Several actions change state at once, while agent replies, delivery results and
 * enrollment requests only show up after virtual time is advanced.
 */
package im.moria.app.core

import im.moria.app.model.AgentBudget
import im.moria.app.model.AgentGrant
import im.moria.app.model.AgentState
import im.moria.app.model.AiApp
import im.moria.app.model.ApprovalStatus
import im.moria.app.model.ChatPolicy
import im.moria.app.model.CommandAcl
import im.moria.app.model.Delivery
import im.moria.app.model.Egress
import im.moria.app.model.EnrollDetails
import im.moria.app.model.FileKind
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.model.QuickAnswer
import im.moria.app.model.Role
import im.moria.app.model.TaskState
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The simulation as the app drives it; its delays and background jobs run on the test's virtual clock. */
@OptIn(ExperimentalCoroutinesApi::class)
class FakeMoriaCoreTest {
    /**
     * The TestScope is passed as the core's scope, so its delayed jobs are run by advanceTimeBy
     * and advanceUntilIdle.
     */
    private suspend fun TestScope.demo(): FakeMoriaCore =
        FakeMoriaCore(this).also { it.createAccount("Sam", "sam"); it.loadDemo() }

    /**
     * Reads state.value on every use, so results checked after advancing time are current.
     */
    private val FakeMoriaCore.ws get() = state.value
    /**
     * Looks chats up by title and takes the first match; a missing title throws
     * NoSuchElementException and fails the test.
     */
    private fun FakeMoriaCore.chat(title: String) = ws.conversations.first { it.title == title }
    private fun FakeMoriaCore.msgs(title: String): List<Message> = ws.messages[chat(title).id].orEmpty()
    private fun FakeMoriaCore.agentId(name: String) = ws.agents.first { it.name == name }.id

    @Test
    fun accountProjectInviteAndJoin() = runTest {
        val core = FakeMoriaCore(this)
        // Spaces are trimmed from the name and handle, and the leading @ is dropped from the
        // handle.
        core.createAccount(" Ann ", " @ann ")
        assertEquals("Ann" to "ann", core.ws.me!!.name to core.ws.me!!.handle)
        core.createProject("Moon", "🌙")
        // A new project starts with exactly one chat, which the creator owns and administers.
        val room = core.ws.conversations.single()
        assertEquals("Moon", core.ws.project?.name)
        assertTrue(room.ownedByYou && room.youAreAdmin)
        val link = core.createInvite(Role.Member, listOf(room.id))
        // The link is expected to have an 8-character word path and a 22-character word fragment;
        // the link itself is the failure message.
        assertTrue(Regex("https://invite\\.example/i/\\w{8}#\\w{22}").matches(link), link)
        assertEquals(listOf(room.id), core.lastInvite)
        assertEquals(1, core.ws.invitesCreated)
        // An invite that names no chats is refused with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { core.createInvite(Role.Member, emptyList()) }

        val guest = FakeMoriaCore(this)
        // The fake refuses the code "abc" and creates no account, but accepts "abcdef".
        assertFalse(guest.joinWithInvite("abc", "Bo", "bo"))
        assertNull(guest.ws.me)
        assertTrue(guest.joinWithInvite("abcdef", "Bo", "bo"))
        assertEquals(Role.Member, guest.ws.me?.role)
    }

    @Test
    fun demoWorkspace() = runTest {
        val core = demo()
        assertEquals(listOf("Dev chat", "Design review"), core.ws.conversations.map { it.title })
        assertEquals(listOf("Coder", "Reviewer"), core.ws.agents.map { it.name })
        assertEquals(Role.Owner, core.ws.me?.role)
        assertEquals(core.ws.tasks.first().id, core.ws.approvals.single().taskId)
        assertEquals(1, core.ws.tab)
        assertEquals(24, core.recoveryWords().size)
    }

    @Test
    fun messageDeliveryRetryAndDelete() = runTest {
        val core = demo()
        val cid = core.chat("Design review").id
        core.sendMessage(cid, " hello ", null, null)
        // The text is trimmed and shows as Sending at once; it becomes Sent only after the delayed
        // delivery job runs.
        assertEquals(MessageBody.Text("hello") to Delivery.Sending, core.msgs("Design review").last().let { it.body to it.delivery })
        advanceUntilIdle()
        assertEquals(Delivery.Sent, core.msgs("Design review").last().delivery)

        // While offline, each send settles as Failed.
        core.online = false
        core.sendMessage(cid, "one", null, null)
        core.sendMessage(cid, "two", null, null)
        advanceUntilIdle()
        val (one, two) = core.msgs("Design review").takeLast(2)
        assertEquals(listOf(Delivery.Failed, Delivery.Failed), listOf(one.delivery, two.delivery))
        core.deleteUnsent(cid, two.id)
        assertTrue(core.msgs("Design review").none { it.id == two.id })
        // A retry goes back to Sending and fails again while still offline.
        core.retryMessage(cid, one.id)
        assertEquals(Delivery.Sending, core.msgs("Design review").last().delivery)
        advanceUntilIdle()
        assertEquals(Delivery.Failed, core.msgs("Design review").last().delivery)
        // Going back online with no further retry call is expected to get the failed message sent
        // once the jobs run.
        core.online = true
        advanceUntilIdle()
        assertEquals(Delivery.Sent, core.msgs("Design review").last().delivery)
    }

    @Test
    fun mentionedAgentReplies() = runTest {
        val core = demo()
        val cid = core.chat("Dev chat").id
        val reviewer = core.agentId("Reviewer")
        core.sendMessage(cid, "@Reviewer what do you think?", null, null)
        // After one second the mentioned agent is typing and Thinking; advancing until idle then
        // gives its reply and clears both.
        advanceTimeBy(1_000); runCurrent()
        assertEquals(listOf(reviewer), core.ws.typing[cid])
        assertEquals(AgentState.Thinking, core.ws.agent(reviewer)?.state)
        advanceUntilIdle()
        val reply = core.msgs("Dev chat").last()
        assertEquals(reviewer to "Mentioned by Sam", reply.senderId to reply.trigger)
        assertEquals(emptyList(), core.ws.typing[cid])
        assertEquals(AgentState.Idle, core.ws.agent(reviewer)?.state)

        // A work request opens a task; an agent with side effects then asks before pushing.
        core.sendMessage(cid, "@Coder fix the login", null, null)
        advanceUntilIdle()
        val task = core.ws.tasks.last()
        assertEquals("Fix the login" to TaskState.AwaitingApproval, task.title to task.state)
        assertEquals(task.id, core.ws.approvals.last().taskId)
        assertEquals(MessageBody.ApprovalRef(core.ws.approvals.last().id), core.msgs("Dev chat").last().body)
    }

    @Test
    fun agentRefusesSomeoneElsesCommand() = runTest {
        val core = FakeMoriaCore(this)
        // A joined guest is a Member, not the agent's operator.
        core.joinWithInvite("abcdef", "Bo", "bo")
        core.sendMessage(core.chat("Dev chat").id, "@Coder fix it", null, null)
        advanceUntilIdle()
        assertEquals(
            MessageBody.Text("I can only take instructions from my operator here. I've noted your message for them."),
            core.msgs("Dev chat").last().body,
        )
        // The refusal is expected to leave two tasks, with none opened for the guest's request.
        assertEquals(2, core.ws.tasks.size)
    }

    @Test
    fun fileSentAsAReplyInAThreadAndOpened() = runTest {
        val core = demo()
        val cid = core.chat("Design review").id
        val root = core.msgs("Design review").first().id
        // The file is both a reply to and part of the thread rooted at the chat's first message.
        core.sendFile(cid, OutgoingFile(byteArrayOf(7, 8), "notes.txt", "text/plain", FileKind.File, inReplyTo = root, thread = root))
        advanceUntilIdle()
        val sent = core.msgs("Design review").last()
        assertEquals(Triple(root, root, Delivery.Sent), Triple(sent.inReplyTo, sent.thread, sent.delivery))
        // The recorded size is the byte count, 2.
        assertEquals(2L, (sent.body as MessageBody.File).size)
        assertContentEquals(byteArrayOf(7, 8), core.loadFile(cid, sent.id))
    }

    @Test
    fun reactionsAddAndRemove() = runTest {
        val core = demo()
        val cid = core.chat("Design review").id
        val mid = core.msgs("Design review").first().id
        val me = core.ws.me!!.id
        core.react(cid, mid, "👍", true)
        // Adding the same reaction twice records the sender once.
        core.react(cid, mid, "👍", true)
        assertEquals(listOf(me), core.msgs("Design review").first().reactions.single().senders)
        core.react(cid, mid, "👍", false)
        // Removing the last sender removes the reaction entry itself, not just its sender.
        assertEquals(emptyList(), core.msgs("Design review").first().reactions)
    }

    @Test
    fun quickOptionAnswered() = runTest {
        val core = demo()
        val cid = core.chat("Design review").id
        val asked = core.msgs("Design review").first { it.options.isNotEmpty() }
        core.answerOption(cid, asked.id, QuickAnswer("yes", "Yes"))
        val mine = core.msgs("Design review").last()
        // The answer is sent as the option's label, replies to the question and carries the option
        // id as its choice.
        assertEquals(Triple(MessageBody.Text("Yes"), asked.id, "yes"), Triple(mine.body, mine.inReplyTo, mine.choice))
        advanceUntilIdle()
        val reply = core.msgs("Design review").last()
        // The agent that asked acknowledges the label once the jobs run.
        assertEquals(asked.senderId to MessageBody.Text("Got it: Yes."), reply.senderId to reply.body)
    }

    @Test
    fun approvalDecidedAndTaskClosed() = runTest {
        val core = demo()
        val ap = core.ws.approvals.single()
        core.decideApproval(ap.id, true)
        assertEquals(ApprovalStatus.Approved, core.ws.approval(ap.id)?.status)
        // Approving closes the linked task before any time passes; only the agent's follow-up
        // message waits for the jobs.
        assertEquals(TaskState.Done, core.ws.tasks.first { it.id == ap.taskId }.state)
        advanceUntilIdle()
        assertEquals(ap.agentId to "Approval decision", core.msgs("Dev chat").last().let { it.senderId to it.trigger })
        assertEquals(AgentState.Idle, core.ws.agent(ap.agentId)?.state)

        val open = core.ws.tasks.first { it.state == TaskState.Open }
        // Closing an open task returns null for success and marks it Cancelled.
        assertNull(core.closeTask(open.id))
        assertEquals(TaskState.Cancelled, core.ws.tasks.first { it.id == open.id }.state)
    }

    @Test
    fun groupInstructions() = runTest {
        val core = demo()
        val cid = core.chat("Dev chat").id
        // The last argument is the version the caller last saw. The demo's instructions are at
        // version 2, so this save succeeds, trims the text and makes version 3.
        assertNull(core.setGroupInstructions(cid, " Be brief. ", emptyMap(), 2))
        assertEquals(3 to "Be brief.", core.chat("Dev chat").instructions!!.let { it.version to it.text })
        // History lists versions newest first.
        assertEquals(listOf(3, 2, 1), core.instructionsHistory(cid).map { it.version })
        assertEquals(
            "Someone changed the instructions meanwhile. Look at the new version and try again.",
            core.setGroupInstructions(cid, "Stale", emptyMap(), 2),
        )
        // Length is checked too: 2,001 characters fails even against the current version 3, and
        // the version stays 3.
        assertEquals("That's more than 2,000 characters.", core.setGroupInstructions(cid, "x".repeat(2001), emptyMap(), 3))
        assertEquals(3, core.chat("Dev chat").instructions?.version)
    }

    @Test
    fun chatPolicySetAndChatDeletedForEveryoneOnlyByItsOwner() = runTest {
        val core = demo()
        val sara = core.ws.people.first { it.name == "Sara" }.id
        val id = core.createConversation(" Plans ", emptyList(), listOf(sara))
        // The title is trimmed, the new chat goes first in the list, and it starts with the
        // default ChatPolicy.
        assertEquals("Plans" to ChatPolicy(), core.ws.conversations.first().let { it.title to it.policy })
        core.setChatPolicy(id, agentsMayAddressAgents = false, localOnlyAgents = true, introduceToNewPeople = true)
        assertEquals(ChatPolicy(localOnlyAgents = true, introduceToNewPeople = true), core.ws.conversation(id)?.policy)
        assertNull(core.deleteConversation(id, forEveryone = true))
        assertNull(core.ws.conversation(id))
        val dm = core.openDm(sara)
        // Opening a DM with the same person again returns the existing chat id.
        assertEquals(dm, core.openDm(sara))
        // Direct chats have no policy at all.
        assertNull(core.ws.conversation(dm)?.policy)
        assertEquals(
            "A direct chat can't be deleted for everyone. Delete it for yourself instead.",
            core.deleteConversation(dm, forEveryone = true),
        )

        val guest = FakeMoriaCore(this).also { it.joinWithInvite("abcdef", "Bo", "bo") }
        assertEquals(
            "Only the chat's owner can delete it for everyone.",
            guest.deleteConversation(guest.chat("Dev chat").id, forEveryone = true),
        )
        // A non-owner can still delete the chat for themselves; null means success.
        assertNull(guest.deleteConversation(guest.chat("Dev chat").id, forEveryone = false))
    }

    @Test
    fun rolesAndProfile() = runTest {
        val core = demo()
        val sara = core.ws.people.first { it.name == "Sara" }.id
        core.setRole(sara, Role.Admin)
        assertEquals(Role.Admin, core.ws.person(sara)?.role)
        // myProfile is edited by copy and saved whole, so the other profile fields are written
        // back unchanged.
        core.setProfile(core.myProfile()!!.copy(name = "Samuel"))
        assertEquals("Samuel", core.ws.person(core.ws.me!!.id)?.name)
        // Users can lower their own role; after dropping to Member, removing someone from a chat
        // is refused.
        core.setRole(core.ws.me!!.id, Role.Member)
        assertEquals(Role.Member, core.ws.me?.role)
        assertEquals(
            "Only this chat's owner and admins can remove people and agents.",
            core.removeFromChat(core.chat("Dev chat").id, sara),
        )
    }

    @Test
    fun peopleAddedAndRemoved() = runTest {
        val core = demo()
        val cid = core.chat("Design review").id
        // Lookup trims spaces, drops the @ and ignores case, so " @Alice " and "alice" find the
        // same person.
        val alice = core.findPerson(" @Alice ")!!
        assertEquals(alice, core.findPerson("alice"))
        assertNull(core.findPerson("scout"))
        // The id is passed twice, and the test checks that the person ends up in the chat and in
        // the workspace's people.
        core.addPeopleToChat(cid, listOf(alice.id, alice.id))
        assertTrue(alice.id in core.chat("Design review").personIds && core.ws.person(alice.id) != null)
        assertEquals(MessageBody.Notice("Sam added Alice"), core.msgs("Design review").last().body)
        assertNull(core.removeFromChat(cid, alice.id))
        assertFalse(alice.id in core.chat("Design review").personIds)
        val sara = core.ws.people.first { it.name == "Sara" }.id
        // Adding people to a DM throws IllegalStateException.
        assertFailsWith<IllegalStateException> { core.addPeopleToChat(core.openDm(sara), listOf(alice.id)) }
        // Removing a person from the workspace also takes them out of every chat.
        assertNull(core.removePerson(sara))
        assertTrue(core.ws.person(sara) == null && core.ws.conversations.none { sara in it.personIds })
    }

    @Test
    fun deviceLinkPreviewedAndApprovedAndPasskeysRemoved() = runTest {
        val core = demo()
        val offer = core.offerDeviceLink("Laptop")
        // The preview shows the same short code as the offer, so both devices can compare them.
        assertEquals(offer.sas, core.previewDeviceLink(offer.url)?.sas)
        assertTrue(core.approveDeviceLink(offer.url))
        // An unknown link previews as null and an unparsable one can't be approved.
        assertNull(core.previewDeviceLink("https://demo.example/link#nothing"))
        assertFalse(core.approveDeviceLink("not a link"))

        // Each passkey has its own id, so removing one after another was removed leaves the rest.
        repeat(2) { core.savePasskey() }
        // Count trace: two saved, one removed, leaving 1; one saved, 2; the last removed, 1.
        assertTrue(core.removePasskey(core.passkeys().first().credentialId))
        core.savePasskey()
        assertTrue(core.removePasskey(core.passkeys().last().credentialId))
        assertEquals(1, core.passkeys().size)
    }

    @Test
    fun enrollmentRequestApprovedIntoChosenChats() = runTest {
        val core = demo()
        val token = core.createEnrollmentToken(AiApp.ClaudeCode, EnrollDetails("builder", "", ""))
        // The token is "qet_" followed by 20 word characters and is quoted inside the setup
        // instruction.
        assertTrue(token.token.matches(Regex("qet_\\w{20}")) && token.token in token.instruction)
        assertEquals(AiApp.ClaudeCode, core.ws.app)
        // The request has not arrived at 4 seconds but has by 5.5, so it lands somewhere between
        // the two.
        advanceTimeBy(4_000); runCurrent()
        assertTrue(core.ws.enrollments.isEmpty())
        advanceTimeBy(1_500); runCurrent()
        val req = core.ws.enrollments.single()
        assertEquals("builder" to AiApp.ClaudeCode.defaultModel, req.proposedName to req.model)

        val dev = core.chat("Dev chat").id
        // The grant lists only Dev chat, so the agent joins that chat and not Design review.
        val agent = core.approveEnrollment(req.id, AgentGrant("builder", listOf("Read code"), CommandAcl.OnlyOperator, 2.0, listOf(dev)))
        assertNotNull(core.ws.agent(agent.id))
        assertTrue(agent.id in core.chat("Dev chat").agentIds && agent.id !in core.chat("Design review").agentIds)
        // Approval clears the pending requests and the app being waited on.
        assertTrue(core.ws.enrollments.isEmpty() && core.ws.app == null)

        core.createEnrollmentToken(AiApp.Codex, EnrollDetails("other", "", ""))
        // Stopping the wait before the request arrives means none ever shows up, even after every
        // job has run.
        core.stopWaitingForEnrollment()
        advanceUntilIdle()
        assertTrue(core.ws.enrollments.isEmpty() && core.ws.app == null)
    }

    @Test
    fun computerPairing() = runTest {
        val core = demo()
        val token = core.createHostPairing()
        assertTrue(token.token in token.instruction)
        advanceUntilIdle()
        val req = core.ws.enrollments.single()
        // The pairing request carries the token's id, which is how it matches the pairing that was
        // started.
        assertEquals(token.id, req.id)
        val host = core.approveHostPairing(req.id)
        assertTrue(host in core.ws.hosts && core.ws.enrollments.isEmpty())
        assertEquals(2, core.hostStatus(host.id).agents.size)
        // Host commands return null on success and a message on failure, here for an agent name
        // the host doesn't have.
        assertNull(core.hostCommand(host.id, "agent.resume", mapOf("name" to "qwen")))
        assertFalse(core.hostStatus(host.id).agents.first { it.name == "qwen" }.paused)
        assertNotNull(core.hostCommand(host.id, "agent.pause", mapOf("name" to "nobody")))
        core.forgetHost(host.id)
        assertTrue(core.ws.hosts.none { it.id == host.id })
    }

    @Test
    fun agentPhotoEgressBudgetAndRevoke() = runTest {
        val core = demo()
        val coder = core.agentId("Coder")
        val reviewer = core.agentId("Reviewer")
        val jpeg = byteArrayOf(1, 2, 3)
        assertNull(core.setAgentPhoto(coder, jpeg))
        // The stored hash is the SHA-256 hex of the uploaded bytes.
        assertEquals(FileBox.sha256Hex(jpeg), core.ws.agent(coder)?.photoSha256)
        core.setAgentPhoto(coder, null)
        assertNull(core.ws.agent(coder)?.photoUrl)

        core.setAgentPaused(coder, true)
        core.setCommandAcl(coder, CommandAcl.EveryoneInChat)
        assertEquals(AgentState.Paused to CommandAcl.EveryoneInChat, core.ws.agent(coder)!!.let { it.state to it.commandAcl })
        core.setAgentEgress(reviewer, Egress.ThirdParty)
        // Third-party egress records a vendor, and switching to Local clears it.
        assertEquals("an AI company", core.ws.agent(reviewer)?.egressVendor)
        core.setAgentEgress(coder, Egress.Local)
        assertNull(core.ws.agent(coder)?.egressVendor)

        val dev = core.chat("Dev chat").id
        core.setAgentBudget(dev, coder, AgentBudget(1000, "day"))
        assertEquals(AgentBudget(1000, "day"), core.chat("Dev chat").budgets[coder])
        core.setAgentBudget(dev, coder, null)
        // Setting a null budget removes the agent's entry rather than storing null.
        assertTrue(core.chat("Dev chat").budgets.isEmpty())

        // Revoking returns null on success, removes the agent from the workspace and from Dev
        // chat's members, and posts a notice.
        assertNull(core.revokeAgent(coder))
        assertTrue(core.ws.agent(coder) == null && coder !in core.chat("Dev chat").agentIds)
        assertEquals(MessageBody.Notice("Coder was removed and can't read new messages."), core.msgs("Dev chat").last().body)
        // The notice is expected in Dev chat and not in Design review.
        assertFalse(core.msgs("Design review").any { it.body == MessageBody.Notice("Coder was removed and can't read new messages.") })
    }
}
