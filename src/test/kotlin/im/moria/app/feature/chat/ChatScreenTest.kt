/*
 * Drives the chat screen through Compose UI tests covering reading, sending, replies, threads,
 * photos, reactions, quick options, tasks, calls, grouping and paging. Each test builds a core,
 * usually the fake loaded with demo data, and renders it through Chat. Chat wraps whichever route
 * the navigator holds in the theme and composition locals and lays the call overlay on top. The
 * test then acts on nodes found by text, content description or tag. Because the core answers
 * asynchronously, results are polled from its state flow with waitUntil rather than asserted at
 * once. Two tests delegate MoriaCore to a fresh fake and override only state, and one also
 * overrides loadOlder, so the screen sees a hand-built workspace.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.input.key.Key
import im.moria.app.LocalCore
import im.moria.app.PickedFile
import im.moria.app.formatDay
import im.moria.app.core.FakeMoriaCore
import im.moria.app.core.MoriaCore
import im.moria.app.model.ApprovalStatus
import im.moria.app.model.Conversation
import im.moria.app.model.Delivery
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.model.Person
import im.moria.app.model.Role
import im.moria.app.model.TaskState
import im.moria.app.model.WorkspaceState
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.theme.MoriaTheme
import im.moria.stubs.callmedia.StubCallMedia
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ChatScreenTest {
    /**
     * Loads the demo into the given core and blocks until it finishes, so the state is filled
     * before any setContent. Passing a core lets the call test supply one built with its own call
     * media.
     */
    private fun demo(core: FakeMoriaCore = FakeMoriaCore()) = core.also { runBlocking { it.loadDemo() } }

    /**
     * Reads the current state on every call, so polling it sees later changes, as the unread check
     * does. It uses first, so an unknown title throws NoSuchElementException instead of returning
     * null.
     */
    private fun FakeMoriaCore.chat(title: String) = state.value.conversations.first { it.title == title }

    /** The chat routes under the app's theme and providers, with the call layer over them. */
    @Composable
    private fun Chat(core: MoriaCore, id: String) {
        MoriaTheme(dark = false) {
            // remember keeps one navigator across recompositions. Home sits under the chat, and
            // routes pushed from the chat, such as a thread, land on top of it.
            val nav = remember { Navigator(Route.Home).also { it.push(Route.Chat(id)) } }
            CompositionLocalProvider(LocalCore provides core, LocalNav provides nav) {
                // Reading nav.current here makes a pushed Thread route swap in ChatScreen with its
                // root message. Any other route renders nothing, but the overlay below still
                // shows.
                when (val r = nav.current) {
                    is Route.Chat -> ChatScreen(r.id)
                    is Route.Thread -> ChatScreen(r.id, r.root)
                    else -> {}
                }
                // Placed after the route so it draws over the chat. The call test finds Calling…,
                // Mute and Decline through it.
                CallOverlay()
            }
        }
    }

    /**
     * Fails with a timeout unless some node shows the text within 5 seconds. The match is a
     * substring by default.
     */
    private fun ComposeUiTest.waitFor(text: String, substring: Boolean = true) =
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test fun readsAChatAndMarksItRead() = runComposeUiTest {
        val core = demo()
        val dev = core.chat("Dev chat")
        // The demo starts Dev chat with two unread messages, which is what makes the New messages
        // divider appear.
        assertEquals(2, dev.unread)
        setContent { Chat(core, dev.id) }
        onNodeWithText("Dev chat").assertExists()
        onNodeWithText("New messages").assertExists()
        onNodeWithText("Reviewed the diff locally", substring = true).assertExists()
        waitUntil(timeoutMillis = 3_000) { core.chat("Dev chat").unread == 0 }
    }

    @Test fun sendsTextAndAMentionedAgentAnswers() = runComposeUiTest {
        val core = demo()
        val dev = core.chat("Dev chat")
        setContent { Chat(core, dev.id) }
        // Counts the sent markers before sending, so the later check expects exactly one more
        // however many demo messages already show it.
        val sent = onAllNodesWithText("· Sent", substring = true).fetchSemanticsNodes().size
        onNodeWithText("Message").performTextInput("@Reviewer please look")
        onNodeWithText("@Reviewer please look").performKeyInput { pressKey(Key.Enter) }
        // Takes the last message with this exact text and rereads state on each call, so the
        // delivery and timestamp checks see updates.
        fun mine() = core.state.value.messages[dev.id]!!.last { (it.body as? MessageBody.Text)?.text == "@Reviewer please look" }
        waitUntil(timeoutMillis = 3_000) { mine().delivery == Delivery.Sent }
        waitUntil(timeoutMillis = 3_000) { onAllNodesWithText("· Sent", substring = true).fetchSemanticsNodes().size == sent + 1 }
        // An answer is any message after ours with a different sender. Nothing checks that it
        // comes from the mentioned agent.
        waitUntil(timeoutMillis = 5_000) { core.state.value.messages[dev.id]!!.any { it.at > mine().at && it.senderId != mine().senderId } }
    }

    @Test fun repliesFromTheMenuAndQuotesTheMessage() = runComposeUiTest {
        val core = demo()
        val dev = core.chat("Dev chat")
        setContent { Chat(core, dev.id) }
        val asked = "The app crashes when I open a project with no modules."
        // The message may lie outside the lazy list's composed items, so it is scrolled into view
        // before the right click that opens the menu.
        onNode(hasScrollToIndexAction()).performScrollToNode(hasText(asked))
        onNodeWithText(asked).performMouseInput { rightClick() }
        onNodeWithText("Reply").performClick()
        onNodeWithText("Replying to Sara", substring = true).assertExists()
        onNodeWithText("Message").performTextInput("Looking")
        onNodeWithContentDescription("Send").performClick()
        waitUntil(timeoutMillis = 3_000) { core.state.value.messages[dev.id]!!.any { (it.body as? MessageBody.Text)?.text == "Looking" } }
        val target = core.state.value.messages[dev.id]!!.first { (it.body as? MessageBody.Text)?.text == asked }
        val reply = core.state.value.messages[dev.id]!!.first { (it.body as? MessageBody.Text)?.text == "Looking" }
        assertEquals(target.id, reply.inReplyTo)
        // The quote jumps back to the message it quotes.
        onNodeWithContentDescription("Quoted message").performClick()
        // After the jump the quoted text is expected twice: once in the quote and once in the
        // original message shown in the list.
        waitUntil(timeoutMillis = 3_000) { onAllNodesWithText(asked).fetchSemanticsNodes().size == 2 }
    }

    @Test fun opensAThreadAndSendsInIt() = runComposeUiTest {
        val core = demo()
        val design = core.chat("Design review")
        setContent { Chat(core, design.id) }
        // Opening the reply count pushes the thread route. The demo's thread root has id m-copy,
        // which the new message's thread field must match.
        onNodeWithText("1 reply").performClick()
        onNodeWithText("Thread").assertExists()
        onNodeWithText("step 2 says", substring = true).assertExists()
        onNodeWithText("Reply in thread").performTextInput("Fixed step 2")
        onNodeWithContentDescription("Send").performClick()
        waitUntil(timeoutMillis = 3_000) {
            core.state.value.messages[design.id]!!.any { (it.body as? MessageBody.Text)?.text == "Fixed step 2" && it.thread == "m-copy" }
        }
        onNodeWithText("Fixed step 2").assertExists()
    }

    @Test fun aSentPhotoShowsInline() = runComposeUiTest {
        val core = demo()
        val dev = core.chat("Dev chat")
        setContent { Chat(core, dev.id) }
        // A 40 by 30 PNG is built in memory, so the width check below has a known value of 40 and
        // no file on disk is needed.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        val note = androidx.compose.runtime.mutableStateOf<String?>(null)
        // Calls the send path directly rather than through a file picker. note receives any error
        // text, so null afterwards means the send reported nothing. whiteboard becomes the image's
        // content description.
        runBlocking { sendPickedFile(PickedFile(png.toByteArray(), "board.png", "image/png"), note, core, dev.id, "whiteboard", null, null) }
        assertNull(note.value)
        val m = core.state.value.messages[dev.id]!!.last()
        assertEquals(40, (m.body as MessageBody.File).width)
        waitUntil(timeoutMillis = 3_000) { onAllNodesWithContentDescription("whiteboard").fetchSemanticsNodes().isNotEmpty() }
        // While the chat is open, a window-level paste goes to it.
        assertTrue(FilePasteHook.handler != null)
    }

    @Test fun reactsAndTakesTheReactionBack() = runComposeUiTest {
        val core = demo()
        val design = core.chat("Design review")
        setContent { Chat(core, design.id) }
        val text = "New onboarding copy is in the doc, feedback welcome."
        // Rereads the demo message m-copy on each call so every wait sees the latest reactions.
        fun reactions() = core.state.value.messages[design.id]!!.first { it.id == "m-copy" }.reactions
        onNodeWithText(text).performMouseInput { rightClick() }
        onNodeWithContentDescription("🎉").performClick()
        waitUntil(timeoutMillis = 3_000) { reactions().any { it.emoji == "🎉" } }
        // The picker's search, then the same emoji again takes it back.
        onNodeWithContentDescription("Add reaction").performClick()
        // Searching party narrows the picker so the 🎉 node is found. Picking an emoji that is
        // already on the message toggles it off.
        onNodeWithText("Search emoji").performTextInput("party")
        onNodeWithContentDescription("🎉").performClick()
        waitUntil(timeoutMillis = 3_000) { reactions().isEmpty() }
        // The sheet's × removes your own.
        onNodeWithText(text).performMouseInput { rightClick() }
        onNodeWithContentDescription("More reactions").performClick()
        onNodeWithContentDescription("👍").performClick()
        waitUntil(timeoutMillis = 3_000) { reactions().isNotEmpty() }
        onNodeWithContentDescription("Who reacted").performClick()
        // The remove tag is built from the emoji itself, so it names the 👍 row.
        onNodeWithTag("remove_reaction_👍").performClick()
        waitUntil(timeoutMillis = 3_000) { reactions().isEmpty() }
    }

    @Test fun answersAQuickOption() = runComposeUiTest {
        val core = demo()
        val design = core.chat("Design review")
        setContent { Chat(core, design.id) }
        // Tapping the option posts an answer whose choice key is later and whose text is Later.
        // The chat marks it with a check.
        onNodeWithText("Later").performClick()
        waitFor("✓ Later")
        val answer = core.state.value.messages[design.id]!!.first { it.choice == "later" }
        assertEquals((answer.body as MessageBody.Text).text, "Later")
    }

    @Test fun approvesAndClosesATaskFromTheStrip() = runComposeUiTest {
        val core = demo()
        val dev = core.chat("Dev chat")
        setContent { Chat(core, dev.id) }
        // The first Approve button is tapped. single() throws unless the demo has exactly one
        // approval, and the approval is expected to move the first task to Done.
        onAllNodesWithText("Approve")[0].performClick()
        waitUntil(timeoutMillis = 3_000) { core.state.value.approvals.single().status == ApprovalStatus.Approved }
        waitUntil(timeoutMillis = 3_000) { core.state.value.tasks.first().state == TaskState.Done }
        // The task is kept so that, after cancelling, it can be found again by id.
        val notes = core.state.value.tasks.first { it.title.startsWith("Write release notes") }
        onNodeWithText("Cancel").performClick()
        waitUntil(timeoutMillis = 3_000) { core.state.value.tasks.first { it.id == notes.id }.state == TaskState.Cancelled }
    }

    @Test fun callsFromADirectChatAndEnds() = runComposeUiTest {
        // The fake is given stub call media, so placing and answering a call needs no real audio.
        val core = demo(FakeMoriaCore(callMedia = StubCallMedia()))
        val sara = core.state.value.people.first { it.name == "Sara" }
        // openDm returns the id of the direct conversation, which the chat route then opens.
        val dm = runBlocking { core.openDm(sara.id) }
        setContent { Chat(core, dm) }
        onNodeWithContentDescription("Voice call").performClick()
        waitFor("Calling…")
        // Sara answers after a short ring.
        waitUntil(timeoutMillis = 8_000) { onAllNodesWithText("Mute").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Mute").performClick()
        waitFor("Unmute")
        onNodeWithText("End").performClick()
        // Matched as a substring, so whatever follows the comma does not affect the check.
        waitFor("Call ended, ")
        onNodeWithText("Close").performClick()
        // She calls back once; declining closes the overlay.
        waitUntil(timeoutMillis = 8_000) { onAllNodesWithText("Incoming voice call").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Decline").performClick()
        // Declining clears the call from the core's state, and that cleared state is what closes
        // the overlay.
        waitUntil(timeoutMillis = 3_000) { core.state.value.call == null }
    }

    @Test fun groupsBySenderAndSeparatesDays() = runComposeUiTest {
        // Noon today, so every message but the first falls on today whenever the test runs.
        val now = java.time.LocalDate.now().atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Ids here are me and s; a message's third argument is the sender id and its first is its
        // own id.
        val me = Person("me", "Robin", "robin", Role.Owner, isYou = true)
        val sara = Person("s", "Sara", "sara", Role.Member)
        fun msg(id: String, at: Long, from: String = "s") = Message(id, "c", from, MessageBody.Text("text $id"), at)
        // Offsets from noon: a is two days back, b is 20 minutes back and c 19, 60 seconds after
        // b. d is 5 minutes back, 14 minutes after c and 15 after b. e is 4 minutes back and is
        // from me. unread = 1 is what brings up the divider.
        val ws = WorkspaceState(
            me = me, people = listOf(me, sara),
            conversations = listOf(Conversation("c", "Plans", listOf("me", "s"), emptyList(), unread = 1)),
            messages = mapOf(
                "c" to listOf(
                    msg("a", now - 86_400_000L * 2),
                    msg("b", now - 1_200_000), msg("c", now - 1_140_000), msg("d", now - 300_000),
                    msg("e", now - 240_000, from = "me"),
                ),
            ),
        )
        // Only state is overridden, so the screen sees exactly ws. Every other call goes to a fake
        // that never loaded the demo.
        val core = object : MoriaCore by FakeMoriaCore() {
            override val state: StateFlow<WorkspaceState> = MutableStateFlow(ws)
        }
        setContent { Chat(core, "c") }
        // a, b and d start a group (day change, first today, 15 minutes on); c joins b.
        assertEquals(3, onAllNodesWithText("Sara").fetchSemanticsNodes().size)
        onNodeWithText("Today").assertExists()
        // Built with the app's own formatDay, so the label matches whatever date and locale the
        // test runs on.
        onNodeWithText(formatDay(now - 86_400_000L * 2)).assertExists()
        onNodeWithText("New messages").assertExists()
    }

    @Test fun pagesInOlderMessages() = runComposeUiTest {
        val me = Person("me", "Robin", "robin", Role.Owner, isYou = true)
        val t0 = System.currentTimeMillis() - 200 * 60_000L
        val all = List(120) { Message("m$it", "c", "me", MessageBody.Text("line $it"), t0 + it * 60_000L) }
        val ws = WorkspaceState(me = me, people = listOf(me),
            conversations = listOf(Conversation("c", "Log", listOf("me"), emptyList())), messages = mapOf("c" to all))
        var asked = 0
        val core = object : MoriaCore by FakeMoriaCore() {
            override val state: StateFlow<WorkspaceState> = MutableStateFlow(ws)
            // Counts calls only. Returning false gives the screen nothing more to add, so the 120
            // in state are all there is.
            override suspend fun loadOlder(conversationId: String): Boolean { asked++; return false }
        }
        setContent { Chat(core, "c") }
        val list = onNode(hasScrollToIndexAction())
        // 50 are shown at first; nearing the 50th shows 50 more, and the end of all asks the core.
        list.performScrollToIndex(49)
        list.performScrollToNode(hasText("line 20"))
        list.performScrollToIndex(119)
        waitUntil(timeoutMillis = 3_000) { asked > 0 }
        onNodeWithText("line 0").assertExists()
    }
}
