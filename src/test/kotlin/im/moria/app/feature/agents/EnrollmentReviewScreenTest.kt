/*
 * UI tests for reviewing a pending agent enrollment on FakeMoriaCore. The fake gets a TestScope,
 * and advanceUntilIdle runs its queued work so that the request made from the token exists before
 * any test renders. Each test pushes the review route on top of Home. Approving or denying must
 * return to Home with the state changed, while a failed approval keeps the page open and shows the
 * error.
 */
package im.moria.app.feature.agents

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import im.moria.app.LocalCore
import im.moria.app.core.FakeMoriaCore
import im.moria.app.core.MoriaCore
import im.moria.app.model.AgentGrant
import im.moria.app.model.AiApp
import im.moria.app.model.CommandAcl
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
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
class EnrollmentReviewScreenTest {
    /**
     * Background scope for the fake; its queued work runs only when the test advances it.
     */
    private val bg = TestScope()
    private val fake = FakeMoriaCore(bg).also { runBlocking { it.loadDemo() } }
    private val ws get() = fake.state.value

    /** A pending request from Codex, as the Agents tab lists it. */
    private val request = runBlocking { fake.createEnrollmentToken(AiApp.Codex, EnrollDetails("helper", "", "")) }
        .let { bg.advanceUntilIdle(); ws.enrollments.single() }

    /**
     * core defaults to the fake; a test can pass in a wrapper that overrides one call.
     */
    private fun ComposeUiTest.review(core: MoriaCore = fake): Navigator {
        val nav = Navigator(Route.Home).also { it.push(Route.ReviewEnrollment(request.id)) }
        setContent {
            MoriaTheme(dark = false) {
                CompositionLocalProvider(LocalCore provides core, LocalNav provides nav) {
                    (nav.current as? Route.ReviewEnrollment)?.let { EnrollmentReviewScreen(it.id) }
                }
            }
        }
        return nav
    }

    private fun ComposeUiTest.click(text: String) = onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    @Test fun approvingAddsTheAgentToTheChosenChatAndLeaves() = runComposeUiTest {
        val nav = review()
        onAllNodesWithText("Codex · gpt-5-codex · mb-laptop (macOS)").onFirst().assertExists()
        // Picks the ACL and the chat to join before approving.
        click("Everyone in the chat"); click("Design review"); click("Approve")
        waitUntil(timeoutMillis = 5_000) { nav.current == Route.Home }
        val agent = ws.agents.single { it.name == "helper" }
        assertEquals(CommandAcl.EveryoneInChat, agent.commandAcl)
        assertEquals(listOf("Design review"), ws.conversations.filter { agent.id in it.agentIds }.map { it.title })
    }

    @Test fun aFailedApprovalStaysAndSaysWhy() = runComposeUiTest {
        val nav = review(object : MoriaCore by fake {
            // approveEnrollment throws, so the screen must show the message with its prefix and
            // stay put.
            override suspend fun approveEnrollment(requestId: String, grant: AgentGrant) = error("That request is gone.")
        })
        click("Approve")
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Couldn't approve it. That request is gone.").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(Route.ReviewEnrollment(request.id), nav.current)
    }

    @Test fun denyingDropsTheRequestAndLeaves() = runComposeUiTest {
        val nav = review()
        click("Deny")
        waitUntil(timeoutMillis = 5_000) { nav.current == Route.Home }
        // Denying removes the request and creates no agent.
        assertTrue(ws.enrollments.isEmpty() && ws.agents.none { it.name == "helper" })
    }
}
