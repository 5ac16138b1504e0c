/*
 * Tests the new-chat form with Compose UI tests against a FakeMoriaCore loaded with demo data.
 * They check four things: creating a chat replaces the form in the back stack, a create call that
 * stalls and then fails runs once and shows its error, a core with no agents offers the connect
 * route, and the whole App reaches the members, instructions and new-chat screens from outside
 * route and menu requests. The newChat helper stacks NewChat over Home and renders the form only
 * while NewChat is on top. Moving away therefore shows up as a change in nav.current.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import im.moria.app.App
import im.moria.app.LocalCore
import im.moria.app.core.FakeMoriaCore
import im.moria.app.core.MoriaCore
import im.moria.app.nav.AppRequests
import im.moria.app.nav.LocalNav
import im.moria.app.nav.MenuAction
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.theme.MoriaTheme
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class NewChatScreenTest {
    /** The new-chat form under the app's theme and providers. */
    private fun ComposeUiTest.newChat(core: MoriaCore): Navigator {
        // Home sits under NewChat, so replacing the form leaves exactly [Home, Chat], the stack
        // asserted after creation.
        val nav = Navigator(Route.Home).also { it.push(Route.NewChat) }
        setContent {
            MoriaTheme(dark = false) {
                CompositionLocalProvider(LocalCore provides core, LocalNav provides nav) {
                    // The form leaves the composition as soon as the top route changes, which is
                    // how the tests see navigation away from it.
                    if (nav.current == Route.NewChat) NewChatScreen()
                }
            }
        }
        return nav
    }

    @Test fun createsAChatAndOpensItInPlaceOfTheForm() = runComposeUiTest {
        val core = FakeMoriaCore().also { runBlocking { it.loadDemo() } }
        val nav = newChat(core)
        // Before any title is typed, the create button is disabled.
        onNodeWithText("Create chat").assertIsNotEnabled()
        onNodeWithText("e.g. Apartment research").performTextInput("Release plan")
        // One person and one agent are picked; the current user is not picked but still ends up in
        // the chat, as the last assertion shows.
        onNodeWithText("Sara").performClick()
        onNodeWithText("Coder").performClick()
        onNodeWithText("Create chat").performClick()
        // Creation finishes asynchronously, so the navigator is polled for up to three seconds
        // instead of being checked right after the click.
        waitUntil(timeoutMillis = 3_000) { nav.current is Route.Chat }
        val made = core.state.value.conversation((nav.current as Route.Chat).id)!!
        assertEquals(listOf(Route.Home, Route.Chat(made.id)), nav.stack)
        assertEquals("Release plan", made.title)
        // agentIds holds only the one chosen agent, whose id is looked up by name in the demo
        // state.
        assertEquals(listOf(core.state.value.agents.first { it.name == "Coder" }.id), made.agentIds)
        // Two names appear although only one person was clicked, because the current user is
        // included as well.
        assertEquals(setOf("Robin", "Sara"), made.personIds.map { core.state.value.nameOf(it) }.toSet())
    }

    @Test fun aSecondTapMakesNoSecondChatAndAFailureIsShown() = runComposeUiTest {
        val fake = FakeMoriaCore().also { runBlocking { it.loadDemo() } }
        var calls = 0
        val answer = CompletableDeferred<Unit>()
        // Delegates every MoriaCore member to the loaded core except createConversation, which
        // counts calls, suspends until answer completes and then throws, so further taps land
        // while a request is still pending.
        val core = object : MoriaCore by fake {
            override suspend fun createConversation(title: String, agentIds: List<String>, personIds: List<String>): String {
                calls++; answer.await(); error("The helper didn't answer.")
            }
        }
        val nav = newChat(core)
        onNodeWithText("e.g. Apartment research").performTextInput("Release plan")
        onNodeWithText("Create chat").performClick()
        // A second tap, wherever the button still offers one.
        onAllNodesWithText("Create chat").fetchSemanticsNodes().forEach { _ -> onNodeWithText("Create chat").performClick() }
        // Completing the deferred lets the pending call throw; its message is shown after the
        // screen's own prefix.
        answer.complete(Unit)
        waitUntilAtLeastOneExists(hasText("Couldn't create the chat. The helper didn't answer."), 3_000)
        // Exactly one call was made, and the route is still NewChat: a failure keeps the form open
        // instead of navigating.
        assertEquals(1 to Route.NewChat, calls to nav.current)
    }

    @Test fun withNoAgentsItOffersToConnectOne() = runComposeUiTest {
        // A FakeMoriaCore without loadDemo has no agents, which is the case that brings up the
        // connect prompt.
        val nav = newChat(FakeMoriaCore())
        onNodeWithText("You haven't connected an agent yet.").assertExists()
        onNodeWithText("Connect an agent").performClick()
        assertEquals(Route.ConnectAgent, nav.current)
    }

    @Test fun theAppRoutesToMembersInstructionsAndNewChat() = runComposeUiTest {
        val core = FakeMoriaCore().also { runBlocking { it.loadDemo() } }
        val dev = core.state.value.conversations.first { it.title == "Dev chat" }
        // Renders the whole App, so routing goes through the App's own navigator rather than the
        // newChat helper.
        setContent { App(core) }
        waitUntilAtLeastOneExists(hasText("Dev chat"), 5_000)
        // tryEmit offers the route without suspending; the wait that follows confirms the App
        // picked it up.
        AppRequests.route.tryEmit(Route.ChatMembers(dev.id))
        waitUntilAtLeastOneExists(hasText("Who's here"), 5_000)
        // The entry may be below the visible part of the members screen, so it is scrolled into
        // view before the click.
        onNodeWithText("Group instructions").performScrollTo().performClick()
        waitUntilAtLeastOneExists(hasText("For every agent"), 5_000)
        // The menu action reaches the same form as the new-chat route, recognised by its title
        // placeholder.
        AppRequests.menuAction.tryEmit(MenuAction.NewChat)
        waitUntilAtLeastOneExists(hasText("e.g. Apartment research"), 5_000)
    }
}
