/*
 * Tests the members screen of the demo's Dev chat: navigation from its rows, removing people,
 * adding agents, chat policy switches, notification choice and deletion. members() renders the
 * screen over a navigator holding Home, the chat and then the members route, and returns that
 * navigator so tests can check where a tap leads. withDev and inline objects delegate MoriaCore to
 * the fake but replace state with a fixed snapshot or override a single call. Screen actions
 * therefore still change the fake, and tests read it through chat(), person() and agent().
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import im.moria.app.LocalCore
import im.moria.app.NotifySettings
import im.moria.app.core.FakeMoriaCore
import im.moria.app.core.MoriaCore
import im.moria.app.model.AgentPreview
import im.moria.app.model.ChatPolicy
import im.moria.app.model.Conversation
import im.moria.app.model.ConversationKind
import im.moria.app.model.Egress
import im.moria.app.model.WorkspaceState
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.theme.MoriaTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class MembersScreenTest {
    private val fake = FakeMoriaCore().also { runBlocking { it.loadDemo() } }
    private val dev = fake.state.value.conversations.first { it.title == "Dev chat" }
    private fun person(name: String) = fake.state.value.people.first { it.name == name }
    private fun agent(name: String) = fake.state.value.agents.first { it.name == name }
    private fun chat(id: String) = fake.state.value.conversation(id)

    /** The demo workspace with Dev chat changed by [change]; changes still go to the fake. */
    private fun withDev(change: (Conversation) -> Conversation) =
        object : MoriaCore by fake {
            override val state: StateFlow<WorkspaceState> = MutableStateFlow(
                fake.state.value.let { s -> s.copy(conversations = s.conversations.map { if (it.id == dev.id) change(it) else it }) })
        }

    /** The members screen under the app's theme and providers, opened from its chat. */
    private fun ComposeUiTest.members(core: MoriaCore = fake, id: String = dev.id): Navigator {
        // The chat sits under the members route, so the delete test can check that both screens
        // are left for Home.
        val nav = Navigator(Route.Home).also { it.push(Route.Chat(id)); it.push(Route.ChatMembers(id)) }
        setContent { Screen(core, nav) }
        return nav
    }

    @Composable
    private fun Screen(core: MoriaCore, nav: Navigator) = MoriaTheme(dark = false) {
        CompositionLocalProvider(LocalCore provides core, LocalNav provides nav) {
            (nav.current as? Route.ChatMembers)?.let { ChatMembersScreen(it.id) }
        }
    }

    /**
     * Scrolls first, because rows further down the members list may not be on screen yet.
     */
    private fun ComposeUiTest.click(text: String) = onNodeWithText(text).performScrollTo().performClick()
    private fun ComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun rowsOpenPeopleAgentsInstructionsAndInvites() = runComposeUiTest {
        val nav = members()
        // The demo gives Dev chat three people and two agents. After removing Sara, the count is
        // expected to drop to two people.
        onNodeWithText("3 people and 2 agents").assertExists()
        click("Sara")
        assertEquals(Route.Person(person("Sara").id), nav.current)
        nav.pop(); click("Coder")
        assertEquals(Route.AgentDetail(agent("Coder").id), nav.current)
        nav.pop(); onNodeWithText("v2 by You", substring = true).assertExists()
        click("Group instructions")
        assertEquals(Route.GroupInstructions(dev.id), nav.current)
        nav.pop(); click("Invite people")
        assertEquals(Route.Invite(dev.id), nav.current)
    }

    @Test fun removesAPersonAfterConfirming() = runComposeUiTest {
        members()
        onNodeWithContentDescription("Remove Sara").performScrollTo().performClick()
        onNodeWithText("Remove Sara from Dev chat?").assertExists()
        onNodeWithText("Remove").performClick()
        waitUntil(timeoutMillis = 3_000) { person("Sara").id !in chat(dev.id)!!.personIds }
        onNodeWithText("2 people and 2 agents").assertExists()
    }

    @Test fun addPeopleOpensTheDialogAndItsInvite() = runComposeUiTest {
        val nav = members()
        click("Add people")
        onNodeWithText("Add people to Dev chat").assertExists()
        onNodeWithText("Invite by QR or invite string").performClick()
        assertEquals(Route.Invite(dev.id), nav.current)
    }

    @Test fun addsOneOfYourAgents() = runComposeUiTest {
        // A new chat with no people or agents, where the first Add is expected to bring in Coder.
        val id = runBlocking { fake.createConversation("Plans", emptyList(), emptyList()) }
        members(id = id)
        onNodeWithText("Add one of your agents").assertExists()
        onAllNodesWithText("Add")[0].performScrollTo().performClick()
        waitUntil(timeoutMillis = 3_000) { agent("Coder").id in chat(id)!!.agentIds }
    }

    @Test fun addsAnAgentByUsername() = runComposeUiTest {
        members()
        onNodeWithText("Username").performScrollTo().performTextInput("scribe")
        click("Add agent")
        waitFor("Added @scribe to this chat.")
        assertTrue(fake.state.value.agents.any { it.name == "scribe" && it.id in chat(dev.id)!!.agentIds })
    }

    @Test fun policySwitchesSendTheWholePolicyWithOneFlagChanged() = runComposeUiTest {
        val sent = mutableListOf<List<Boolean>>()
        // The recorder never applies the policy and the screen's state is a fixed snapshot with
        // every flag false. Each switch therefore sends a policy with just its own flag true. The
        // lists are ordered: agentsMayAddressAgents, localOnlyAgents, introduceToNewPeople.
        val core = object : MoriaCore by withDev({ it.copy(policy = ChatPolicy()) }) {
            override suspend fun setChatPolicy(conversationId: String, agentsMayAddressAgents: Boolean, localOnlyAgents: Boolean, introduceToNewPeople: Boolean) {
                sent += listOf(agentsMayAddressAgents, localOnlyAgents, introduceToNewPeople)
            }
        }
        members(core)
        onNodeWithText("Chat settings").assertExists()
        val switches = onAllNodes(isToggleable())
        // The first three toggleable nodes are taken to match the three flags in that order.
        for (i in 0..2) switches[i].performScrollTo().performClick()
        waitUntil(timeoutMillis = 3_000) { sent.size == 3 }
        assertEquals(listOf(listOf(true, false, false), listOf(false, true, false), listOf(false, false, true)), sent)
    }

    @Test fun notificationsOffIsKeptForTheChat() = runComposeUiTest {
        members()
        // NotifySettings lives outside the fake, so finally restores all for the chat even when an
        // assertion fails.
        try {
            click("Off")
            onNodeWithText("Nothing from this chat wakes your phone", substring = true).assertExists()
            assertEquals("off", NotifySettings.get(dev.id))
        } finally {
            NotifySettings.set(dev.id, "all")
        }
    }

    @Test fun deletesTheChatForYourselfAndLeavesItsScreens() = runComposeUiTest {
        val nav = members()
        click("Delete chat")
        onNodeWithText("Delete Dev chat?").assertExists()
        // Restricting the match to clickable nodes picks the node that performs the delete.
        onNode(hasText("Delete") and hasClickAction()).performClick()
        waitUntil(timeoutMillis = 3_000) { chat(dev.id) == null }
        waitUntil(timeoutMillis = 3_000) { nav.current == Route.Home }
    }

    // Rules

    @Test fun deleteForEveryoneIsOfferedOnlyInAGroupYouOwn() {
        // Each runComposeUiTest is a separate composition. This test runs three: the owned group
        // first, then each variant below.
        runComposeUiTest {
            members()
            onNodeWithText("Delete for everyone").performScrollTo().performClick()
            onNodeWithText("Delete Dev chat for everyone?").assertExists()
        }
        // A group you don't own and a direct chat must both offer only the plain delete.
        for (notYours in listOf(withDev { it.copy(ownedByYou = false) }, withDev { it.copy(kind = ConversationKind.Dm) })) {
            runComposeUiTest {
                members(notYours)
                onNodeWithText("Delete chat").assertExists()
                assertTrue(onAllNodesWithText("Delete for everyone").fetchSemanticsNodes().isEmpty())
            }
        }
    }

    @Test fun aRefusedDeleteShowsWhyAndStays() = runComposeUiTest {
        val core = object : MoriaCore by fake {
            // Returning a message refuses the delete. The screen is expected to show it and stay
            // on the members route.
            override suspend fun deleteConversation(conversationId: String, forEveryone: Boolean) = "Only the chat's owner can delete it for everyone."
        }
        val nav = members(core)
        click("Delete for everyone")
        onNode(hasText("Delete") and hasClickAction()).performClick()
        waitFor("Only the chat's owner can delete it for everyone.")
        assertEquals(Route.ChatMembers(dev.id), nav.current)
    }

    @Test fun adderAsksBeforeBringingInTheOwnerAndReportsUnknownNames() = runComposeUiTest {
        members()
        // nobody has no preview, so an error is expected. scout has an owner, so it needs
        // confirmation, and Not now must leave no scout agent in the fake.
        onNodeWithText("Username").performScrollTo().performTextInput("nobody")
        click("Add agent")
        waitFor("No agent with that username.")
        onNodeWithText("nobody").performTextReplacement("scout")
        click("Add agent")
        waitFor("Add scout and its owner?")
        onNodeWithText("Not now").performClick()
        assertTrue(fake.state.value.agents.none { it.name == "scout" })
        click("Add agent")
        waitFor("Add scout and its owner?")
        onNodeWithText("Add to chat").performClick()
        waitFor("Added @scout to this chat. Its owner, Lena, joined with it.")
    }

    @Test fun adderOffersTheOwnerOfALocalOnlyChatToAllowOthers() = runComposeUiTest {
        // Shared by both overrides. The preview reports onlyLocalAllowed from it, and
        // setChatPolicy sets it, so choosing Allow others clears it and the next attempt adds
        // scribe. Keep it local only leaves it true and shows the refusal.
        var localOnly = true
        val core = object : MoriaCore by fake {
            override suspend fun previewAgentByHandle(conversationId: String, handle: String, egress: Egress): AgentPreview? =
                fake.previewAgentByHandle(conversationId, handle, egress)?.copy(onlyLocalAllowed = localOnly)
            override suspend fun setChatPolicy(conversationId: String, agentsMayAddressAgents: Boolean, localOnlyAgents: Boolean, introduceToNewPeople: Boolean) {
                localOnly = localOnlyAgents
            }
        }
        members(core)
        onNodeWithText("Username").performScrollTo().performTextInput("scribe")
        click("Add agent")
        waitFor("Allow agents that aren't local?")
        onNodeWithText("Keep it local only").performClick()
        waitFor("This chat only allows local agents.")
        click("Add agent")
        waitFor("Allow agents that aren't local?")
        onNodeWithText("Allow others").performClick()
        waitFor("Added @scribe to this chat.")
    }
}
