/*
 * Compose UI tests for the agent detail page, run on FakeMoriaCore loaded with its demo data.
 * Pausing and command ACL changes go to a delegating core that records their arguments, while
 * every other call reaches the fake, so its effects show up in the fake's state. Each test pushes
 * an agent route onto a Navigator, renders the screen inside the theme and providers, clicks by
 * visible text, and waits up to 5 seconds for state or navigation to change.
 */
package im.moria.app.feature.agents

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import im.moria.app.LocalCore
import im.moria.app.PickedFile
import im.moria.app.core.FakeMoriaCore
import im.moria.app.core.MoriaCore
import im.moria.app.model.AgentBudget
import im.moria.app.model.CommandAcl
import im.moria.app.model.DmFrom
import im.moria.app.model.Egress
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.theme.MoriaTheme
import kotlinx.coroutines.runBlocking
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

@OptIn(ExperimentalTestApi::class)
class AgentDetailScreenTest {
    /**
     * loadDemo runs to completion before any test, which gives the agents and chats looked up by
     * name.
     */
    private val fake = FakeMoriaCore().also { runBlocking { it.loadDemo() } }
    private fun agent(name: String) = fake.state.value.agents.first { it.name == name }
    private fun agentOrNull(name: String) = fake.state.value.agents.firstOrNull { it.name == name }
    private val dev get() = fake.state.value.conversations.first { it.title == "Dev chat" }

    /** The demo core, recording the calls the simulation leaves as no-ops. */
    private val paused = mutableListOf<Boolean>()
    private val acls = mutableListOf<CommandAcl>()
    /**
     * Kotlin delegation forwards every MoriaCore member to `fake` except the two overridden here.
     */
    private val core = object : MoriaCore by fake {
        // The qualified `this` is needed because the parameter `paused` shadows the list.
        override suspend fun setAgentPaused(agentId: String, paused: Boolean) { this@AgentDetailScreenTest.paused += paused }
        override suspend fun setCommandAcl(agentId: String, acl: CommandAcl) { acls += acl }
    }

    /** The agent page under the app's theme and providers, opened from Home. */
    private fun ComposeUiTest.page(name: String): Navigator {
        // Home stays underneath, so popping the page returns to it.
        val nav = Navigator(Route.Home).also { it.push(Route.AgentDetail(agent(name).id)) }
        setContent { Screen(nav) }
        return nav
    }

    @Composable
    private fun Screen(nav: Navigator) = MoriaTheme(dark = false) {
        // The photo picker is replaced so that choosing a photo hands back a generated PNG at
        // once.
        CompositionLocalProvider(
            LocalCore provides core, LocalNav provides nav,
            LocalPhotoPickerForTests provides { onPicked -> { onPicked(PickedFile(png(), "a.png", "image/png")) } },
        ) {
            (nav.current as? Route.AgentDetail)?.let { AgentDetailScreen(it.id) }
        }
    }

    /**
     * A 4x4 RGB image, all black by default, encoded as PNG.
     */
    private fun png() = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /**
     * Takes the first match, scrolls to it and clicks, since some labels appear more than once or
     * start off screen.
     */
    private fun ComposeUiTest.click(text: String) = onAllNodesWithText(text).onFirst().performScrollTo().performClick()
    /**
     * Substring matching lets a caller wait on part of a longer message.
     */
    private fun ComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun headerShowsTheAgentAndOpensItsOperator() = runComposeUiTest {
        val nav = page("Coder")
        onNodeWithText("Claude Code on mb-laptop · Claude").assertExists()
        onNodeWithText("Idle").assertExists()
        onAllNodesWithText("Messages are sent to Anthropic").onFirst().assertExists()
        click("run by Robin")
        // The operator link leads to that person's route.
        assertEquals(Route.Person(agent("Coder").operatorId), nav.current)
    }

    @Test fun photoIsSetAndRemoved() = runComposeUiTest {
        page("Coder")
        waitFor("Add a photo"); click("Add a photo")
        waitFor("Saved.")
        assertEquals("demo:agent-photo", agent("Coder").photoUrl)
        click("Remove photo")
        waitFor("Removed.")
        assertNull(agent("Coder").photoUrl)
    }

    @Test fun messageOpensTheDirectChat() = runComposeUiTest {
        val nav = page("Coder")
        click("Message")
        waitUntil(timeoutMillis = 5_000) { nav.current is Route.Chat }
        // The opened chat must be the direct chat whose peer is this agent.
        assertEquals(agent("Coder").id, fake.state.value.conversation((nav.current as Route.Chat).id)?.peerId)
    }

    @Test fun settingsGoToTheCore() = runComposeUiTest {
        page("Coder")
        click("Anyone")
        // dmSetting is a suspend call, so it is read with runBlocking inside the wait.
        waitUntil(timeoutMillis = 5_000) { runBlocking { fake.dmSetting(agent("Coder").id).dmFrom } == DmFrom.Anyone }
        // onNode needs exactly one toggleable node; the click must record a single pause call with
        // true.
        onNode(isToggleable()).performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { paused == listOf(true) }
        click("Everyone in the chat")
        waitUntil(timeoutMillis = 5_000) { acls == listOf(CommandAcl.EveryoneInChat) }
        click("Stays on your devices")
        waitUntil(timeoutMillis = 5_000) { agent("Coder").egress == Egress.Local }
    }

    @Test fun budgetTakesDigitsOnlyAndIsSetAndCleared() = runComposeUiTest {
        page("Coder")
        val tokens = onAllNodesWithText("Tokens").onFirst()
        // The letters and the dot are dropped as they are typed, leaving 123.
        tokens.performScrollTo().performTextInput("12a.3")
        // The field's text values are its label followed by its content.
        onNode(hasSetTextAction().and(hasText("Tokens"))).assertTextEquals("Tokens", "123")
        click("per week"); click("Save")
        // Budgets are kept per chat and keyed by agent id.
        waitUntil(timeoutMillis = 5_000) { dev.budgets[agent("Coder").id] == AgentBudget(123, "week") }
        click("Clear")
        waitUntil(timeoutMillis = 5_000) { agent("Coder").id !in dev.budgets }
    }

    @Test fun removalAsksTheOnlineOrOfflineQuestionThenLeaves() = runComposeUiTest {
        // Reviewer runs on home-server, a paired computer that is online; Coder's mb-laptop isn't paired.
        val nav = page("Reviewer")
        click("Remove Reviewer")
        waitFor("What it already read stays with its owner.")
        onNodeWithText("Cancel").performClick()
        // Switches to the second agent without resetting content; the screen follows nav.current.
        nav.pop(); nav.push(Route.AgentDetail(agent("Coder").id))
        click("Remove Coder")
        waitFor("Its computer is offline")
        onNodeWithText("Remove anyway").performClick()
        // Confirming the removal leaves the page for Home.
        waitUntil(timeoutMillis = 5_000) { nav.current == Route.Home }
        assertNull(agentOrNull("Coder"))
    }
}
