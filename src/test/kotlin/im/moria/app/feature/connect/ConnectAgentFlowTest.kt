/*
 * Walks the Connect an agent screen through its three starting paths: an existing app enrolled
 * with a one-time code, a computer paired by its match code, and a self-built agent. It also
 * covers denial, failures, input limits and the back buttons. FakeMoriaCore is built on the
 * TestScope bg, so its background work, such as the request that follows a shown code, runs only
 * when requestArrives advances that scope's virtual clock to idle and then lets Compose settle.
 * Results are read straight from the core through ws, and the connect helper renders the screen
 * only while ConnectAgent is on top, so finishing or leaving the flow shows as a change in
 * nav.current.
 */
package im.moria.app.feature.connect

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import im.moria.app.LocalCore
import im.moria.app.core.FakeMoriaCore
import im.moria.app.core.MoriaCore
import im.moria.app.model.AgentGrant
import im.moria.app.model.AiApp
import im.moria.app.model.EnrollDetails
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.theme.MoriaTheme
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
class ConnectAgentFlowTest {
    /** The simulation's background jobs (the request arriving after the code) run on this virtual clock. */
    private val bg = TestScope()
    /**
     * The demo data is loaded blocking at construction, so the workspace already holds its chats
     * and people before any screen is composed.
     */
    private val fake = FakeMoriaCore(bg).also { runBlocking { it.loadDemo() } }
    /**
     * A getter rather than a stored value, so each read sees the workspace as the flow has left
     * it.
     */
    private val ws get() = fake.state.value

    /** The Connect an agent route under the app's theme and providers, opened from Home. */
    private fun ComposeUiTest.connect(core: MoriaCore = fake): Navigator {
        // Home stays underneath, so leaving the flow pops back to Home, which the tests assert.
        val nav = Navigator(Route.Home).also { it.push(Route.ConnectAgent) }
        setContent {
            MoriaTheme(dark = false) {
                CompositionLocalProvider(LocalCore provides core, LocalNav provides nav) {
                    if (nav.current == Route.ConnectAgent) ConnectAgentScreen()
                }
            }
        }
        return nav
    }

    /**
     * The same text may match more than one node, so the first match is taken and scrolled into
     * view before the click.
     */
    private fun ComposeUiTest.click(text: String) = onAllNodesWithText(text).onFirst().performScrollTo().performClick()
    /**
     * Matches by substring, so a longer line that contains the text, such as a command with its
     * token, satisfies the wait; it times out after five seconds.
     */
    private fun ComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Text fields are indexed in their order on screen; on the naming step, index 0 is the agent's
     * username.
     */
    private fun ComposeUiTest.field(i: Int): SemanticsNodeInteraction = onAllNodes(hasSetTextAction())[i]
    /**
     * Requiring a click action picks the button itself, because onNode fails when more than one
     * node matches.
     */
    private fun ComposeUiTest.button(text: String) = onNode(hasText(text).and(hasClickAction()))
    /** Lets the simulated app or computer send its request. */
    private fun ComposeUiTest.requestArrives() { bg.advanceUntilIdle(); waitForIdle() }

    /**
     * Goes from the start screen through the app choice to the naming step, which several tests
     * share as their starting point.
     */
    private fun ComposeUiTest.toDetails() {
        click("Use an AI app you already have"); click("Claude Code"); click("Next")
        waitFor("Name your agent")
    }

    @Test fun aiAppIsConnectedAndApprovedIntoTwoChats() = runComposeUiTest {
        val nav = connect()
        toDetails()
        click("Create one-time code")
        waitFor("Paste this into Claude Code")
        // The one-time code is shown inside an enroll command, so the match is by substring.
        onAllNodesWithText("moria enroll --token", substring = true).onFirst().assertExists()
        requestArrives()
        waitFor("Check the words match")
        // Once the request has arrived, the first field holds the name it came with, and that name
        // becomes the agent's name checked below.
        field(0).assertTextContains("claude")
        // Ticking two chats before approving grants the new agent both of them.
        click("Dev chat"); click("Design review"); click("Approve")
        waitFor("claude is ready")
        val agent = ws.agents.single { it.name == "claude" }
        // The list follows the order of ws.conversations, so it matches only while the demo keeps
        // this order.
        assertEquals(listOf("Dev chat", "Design review"), ws.conversations.filter { agent.id in it.agentIds }.map { it.title })
        click("Continue")
        assertEquals(Route.Home, nav.current)
    }

    @Test fun computerIsPairedAfterItsMatchCode() = runComposeUiTest {
        val nav = connect()
        click("Run agents on your computer")
        waitFor("moria pair --token")
        requestArrives()
        waitFor("Is this your computer?")
        // Each part of the computer enrollment's matchCode must appear on screen, possibly inside
        // longer text; single also fails unless exactly one computer enrollment exists.
        ws.enrollments.single { it.computer }.matchCode.forEach { onAllNodesWithText(it, substring = true).onFirst().assertExists() }
        click("They match, pair it")
        waitFor("mb-laptop is paired")
        // Pairing both adds the host and clears the pending enrollment.
        assertTrue(ws.hosts.any { it.name == "mb-laptop" } && ws.enrollments.isEmpty())
        click("Done")
        assertEquals(Route.Home, nav.current)
    }

    @Test fun denyingARequestOrAComputerGoesBackToTheStart() = runComposeUiTest {
        connect()
        toDetails(); click("Create one-time code")
        waitFor("Paste this into Claude Code"); requestArrives()
        // Denying goes back to the start screen, recognised by its heading.
        waitFor("Check the words match"); click("Deny")
        waitFor("Bring your first agent")
        click("Run agents on your computer"); waitFor("moria pair --token"); requestArrives()
        waitFor("Is this your computer?"); click("They don't match")
        waitFor("Bring your first agent")
        // Neither kind of denial leaves an enrollment pending.
        assertTrue(ws.enrollments.isEmpty())
    }

    @Test fun aFailedCodeOrApprovalStaysOnItsStepAndSaysWhy() = runComposeUiTest {
        var codeFails = true
        // Wraps the core: createEnrollmentToken throws while codeFails is set and passes through
        // otherwise, and approveEnrollment always throws, so the approval step can only fail.
        val core = object : MoriaCore by fake {
            override suspend fun createEnrollmentToken(app: AiApp, details: EnrollDetails) =
                if (codeFails) error("The helper didn't answer.") else fake.createEnrollmentToken(app, details)
            override suspend fun approveEnrollment(requestId: String, grant: AgentGrant) = error("That request is gone.")
        }
        connect(core)
        toDetails(); click("Create one-time code")
        waitFor("Couldn't make a code. The helper didn't answer.")
        // Clearing the flag lets the next click on the same step succeed, which shows the step
        // stays usable after an error.
        codeFails = false
        click("Create one-time code")
        waitFor("Paste this into Claude Code"); requestArrives()
        waitFor("Check the words match"); click("Approve")
        waitFor("Couldn't approve it. That request is gone.")
        // After the failed approval the button is enabled again, so the user can retry.
        button("Approve").assertIsEnabled()
    }

    @Test fun usernameIsFilteredAndFieldsAreCapped() = runComposeUiTest {
        connect()
        toDetails()
        // Spaces and punctuation are dropped and letters are lowered, so "My Bot!" becomes
        // "mybot".
        field(0).performTextReplacement("My Bot!")
        field(0).assertTextContains("mybot")
        // Each field gets more text than the test expects it to keep: 40 against 32 for the
        // username, 70 against 64 and 300 against 280 for the next two fields.
        field(0).performTextReplacement("a".repeat(40))
        field(0).assertTextContains("a".repeat(32))
        field(1).performTextReplacement("m".repeat(70))
        field(1).assertTextContains("m".repeat(64))
        field(2).performTextReplacement("b".repeat(300))
        field(2).assertTextContains("b".repeat(280))
        button("Create one-time code").assertIsEnabled()
        // An empty username disables the code button.
        field(0).performTextReplacement("")
        button("Create one-time code").assertIsNotEnabled()
    }

    @Test fun backStepsReturnToThePreviousScreen() = runComposeUiTest {
        connect()
        click("Use an AI app you already have"); click("← Back")
        waitFor("Bring your first agent")
        toDetails(); click("← Back")
        waitFor("Which app?")
        click("Claude Code"); click("Next"); click("Create one-time code")
        waitFor("Paste this into Claude Code")
        click("← Back")
        waitFor("Name your agent")
        // Leaving the instructions stops the wait, so no request arrives.
        requestArrives()
        // No app is chosen and no enrollment is pending, even after the clock has been run to
        // idle.
        assertNull(ws.app); assertTrue(ws.enrollments.isEmpty())
        // Two backs go from the naming step to the app choice and then to the start screen.
        click("← Back"); click("← Back")
        click("Build your own agent"); waitFor("pip install moria-agent")
        // The self-built path also leads to the app choice when a one-time code is asked for.
        click("Get a one-time code"); waitFor("Which app?")
        click("← Back"); click("Run agents on your computer"); click("← Back")
        waitFor("Bring your first agent")
    }
}
