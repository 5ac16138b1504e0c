/*
 * Covers the signed-out screen's recovery-key entry, the commands the computer screen sends for
 * its agents, and the two forms that post to a directory: crash reports and beta requests.
 * Directory runs a JDK HttpServer on a free local port. It answers each POST with the next queued
 * status and body and keeps every request body. withDirectory points a core's directoryUrl at that
 * server. Each test queues the server's replies, then checks the message shown for each reply and
 * the body sent last.
 */
package im.moria.app.feature.settings

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.sun.net.httpserver.HttpServer
import im.moria.app.Feedback
import im.moria.app.collectRoutes
import im.moria.app.core.MoriaCore
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.nowMillis
import im.moria.app.usagePlatform
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** A directory on this machine: every POST gets the next of [replies], and its body is kept. */
private class Directory(vararg replies: Pair<Int, String>) : AutoCloseable {
    /**
     * Request bodies in the order they arrived; the tests read the last one.
     */
    val bodies = mutableListOf<String>()
    /**
     * One reply is used per request; removeFirst throws if more requests arrive than replies were
     * queued.
     */
    private val left = ArrayDeque(replies.toList())
    /**
     * Port 0 lets the system pick any free port; url reads the real port back.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { ex ->
            bodies += ex.requestBody.readBytes().decodeToString()
            val (status, body) = left.removeFirst()
            val bytes = body.encodeToByteArray()
            // A length of -1 tells HttpServer that no body follows, which is used for empty
            // replies.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
            // Closing the exchange ends the response.
            ex.close()
        }
        start()
    }
    val url = "http://localhost:${server.address.port}"
    /**
     * stop(0) shuts the server down without waiting for open exchanges.
     */
    override fun close() = server.stop(0)
}

/**
 * Every member except directoryUrl is delegated to the receiver.
 */
private fun MoriaCore.withDirectory(url: String) = object : MoriaCore by this { override val directoryUrl = url }

@OptIn(ExperimentalTestApi::class)
class SettingsRulesTest {
    @Test fun signedOutScreenReadsTheWordsThenSignsInOrOut() = runComposeUiTest {
        val fake = demo()
        val tried = mutableListOf<List<String>>()
        val core = object : MoriaCore by fake {
            // Records the words after each attempt and passes the real result through; tried
            // counts the attempts.
            override suspend fun signInAgain(words: List<String>) = fake.signInAgain(words).also { tried += words }
        }
        val nav = Navigator(Route.Home)
        setContent {
            Providers(core, nav) {
                // collectRoutes runs for the life of the composition, so the route change after
                // signing out can reach nav, as the final wait shows.
                LaunchedEffect(Unit) { collectRoutes(nav) }
                SignedOutScreen()
            }
        }
        onNodeWithText("Enter recovery key").performClick()
        // The numbers and punctuation are not counted, so "1. oak, 2.Sun" counts as two words, too
        // few to sign in.
        field("Recovery key").performTextReplacement("1. oak, 2.Sun")
        onNodeWithText("2 of 24 words").assertExists()
        onNodeWithText("Sign in").assertIsNotEnabled()
        // The count is right at 24, but the words are not this account's, so the attempt is
        // refused and its message shown.
        field("Recovery key").performTextReplacement(List(24) { "abandon" }.joinToString(" "))
        onNodeWithText("Sign in").performClick()
        waitForText("These words don't open this account. Check the words and their order.")
        val words = fake.recoveryWords()
        // The same words, numbered and uppercased, still read as 24 words and reach signInAgain as
        // the original list.
        field("Recovery key").performTextReplacement(numbered(words).uppercase())
        onNodeWithText("24 of 24 words").assertExists()
        onNodeWithText("Sign in").performClick()
        // Two attempts: the refused one and this one.
        waitUntil(timeoutMillis = 5_000) { tried.size == 2 }
        assertEquals(words, tried.last())
        onNodeWithText("Sign out on this device").performClick()
        onNodeWithText("Sign out").performClick()
        waitUntil(timeoutMillis = 5_000) { nav.current == Route.Onboarding }
    }

    @Test fun computerSendsEachAgentCommandOnceAndShowsAFailure() = runComposeUiTest {
        val fake = demo()
        val sent = mutableListOf<Pair<String, Map<String, String>>>()
        var reply: String? = null
        val core = object : MoriaCore by fake {
            // Records each command and returns reply, which stays null until set; a non-null reply
            // is shown as a failure.
            override suspend fun hostCommand(hostId: String, cmd: String, args: Map<String, String>): String? {
                sent += cmd to args
                return reply
            }
        }
        open(core, Route.Computer(fake.state.value.hosts.first().id))
        waitForText("@qwen")
        // Toggles are picked by their order on screen; index 2 sends the resume command for the
        // agent named "qwen".
        onAllNodes(isToggleable())[2].performClick()
        waitForText("qwen answers again.")
        onNodeWithText("Keeps working").performClick()
        // Choosing "Fresh each message" in the session setting sends one agent.set with session
        // per-message.
        onNodeWithText("Fresh each message").performClick()
        waitForIdle()
        // Index 1 sends the tool setting for the agent named "moria".
        onAllNodes(isToggleable())[1].performClick()
        waitForIdle()
        // Each action is sent once, in order, and args carry only the setting that changed.
        assertEquals(
            listOf(
                "agent.resume" to mapOf("name" to "qwen"),
                "agent.set" to mapOf("name" to "moria", "session" to "per-message"),
                "agent.set" to mapOf("name" to "moria", "tools" to "Read Grep Glob Edit Write Bash"),
            ),
            sent,
        )
        // From here on hostCommand returns a message, and the screen shows it after the restart.
        reply = "moria isn't answering on that computer."
        onNodeWithText("Restart moria").performClick()
        waitForText("moria isn't answering on that computer.")
    }

    @Test fun reportSendsTheLastCrashAndSaysWhatHappened() = runComposeUiTest {
        // The replies run 429, then 413, then 200 with an id, one for each press of Send.
        Directory(429 to "", 413 to "", 200 to """{"id":"r-7"}""").use { dir ->
            Feedback.crashes.record("IllegalStateException: boom", nowMillis())
            try {
                open(demo().withDirectory(dir.url), Route.ReportProblem(afterCrash = true))
                field("What happened?").assertExists()
                onNodeWithText("Moria closed unexpectedly.").assertExists()
                onNodeWithText("boom", substring = true).assertExists()
                onNodeWithText("Send").performClick()
                // A 429 reply is shown as the rate-limit message.
                waitForText("Too many reports were sent from this network in the last hour. Please try again later.")
                onNodeWithText("Send").performClick()
                waitForText("The report wasn't accepted. Try making it shorter.")
                onNodeWithText("Send").performClick()
                waitForText("Report r-7")
                // The last body marks its kind as crash and carries the crash text.
                assertTrue("\"kind\":\"crash\"" in dir.bodies.last() && "boom" in dir.bodies.last())
                // After a successful send, the crash is no longer current.
                assertNull(Feedback.crashes.current(nowMillis()))
            } finally {
                // Feedback.crashes is shared, so it is cleared even if an assertion failed,
                // leaving no crash behind for other tests.
                Feedback.crashes.clear()
            }
        }
    }

    @Test fun betaRequestChecksTheEmailAndSaysWhatHappened() = runComposeUiTest {
        // The replies run 400, then 201, one for each press of Send.
        Directory(400 to "", 201 to "").use { dir ->
            open(demo().withDirectory(dir.url), Route.BetaRequest)
            // An address without a dot after the @ is flagged at once, and Send is disabled.
            field("Email").performTextReplacement("ada@example")
            onNodeWithText("Enter a valid email address.").assertExists()
            onNodeWithText("Send").assertIsNotEnabled()
            field("Email").performTextReplacement("ada@example.org")
            onNodeWithText("Send").performClick()
            waitForText("That email address wasn't accepted. Check it and try again.")
            onNodeWithText("Send").performClick()
            waitForText("Thanks. We'll email you an invite from Apple's TestFlight.")
            // The body is exact JSON: the email, with usagePlatform as its source.
            assertEquals("""{"email":"ada@example.org","source":"$usagePlatform"}""", dir.bodies.last())
        }
    }
}
