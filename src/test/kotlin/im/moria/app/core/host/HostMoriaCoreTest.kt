/*
 * Integration tests for HostMoriaCore talking to a node facade started from the stubs bundle.
 * StandIn starts the facade and waits for its info file, and it also runs the facade's CLI to act
 * as an agent. Before each test a fresh facade is started, a core connects, and an account and a
 * project are created; after each test the facade is stopped. Most checks read core.state, and
 * `until` suspends until a predicate holds, because updates can arrive after the call that caused
 * them returns.
 */
package im.moria.app.core.host

import im.moria.app.core.OutgoingFile
import im.moria.app.model.AgentGrant
import im.moria.app.model.AiApp
import im.moria.app.model.CommandAcl
import im.moria.app.model.Delivery
import im.moria.app.model.Egress
import im.moria.app.model.EnrollDetails
import im.moria.app.model.FileKind
import im.moria.app.model.MessageBody
import im.moria.app.model.MyProfile
import im.moria.app.model.WorkspaceState
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Runs the stand-in facade (stubs/) in the MORIA_HOME the tests run with (see the pom). */
internal object StandIn {
    /**
     * Resolved against the working directory, so the path depends on where the tests run from.
     */
    val script = File("stubs/bundle/moria/app/moria.mjs").absoluteFile
    /**
     * The facade's home is the folder that holds HostMoriaCore.infoFile.
     */
    val home: File get() = HostMoriaCore.infoFile.parentFile

    fun start(): Process {
        // The old info file is deleted so that the wait below ends only on the new facade's file.
        HostMoriaCore.infoFile.delete()
        home.mkdirs()
        val p = ProcessBuilder("node", script.path, "run", "--local").redirectErrorStream(true)
            .redirectOutput(File(home, "test-facade.log")).start()
        // Polls every 50 ms for up to 10 seconds, and returns the process even if the file never
        // appears, which leaves connectOrNull to fail.
        val until = System.currentTimeMillis() + 10_000
        while (!HostMoriaCore.infoFile.isFile && System.currentTimeMillis() < until) Thread.sleep(50)
        return p
    }

    /** Runs the stand-in's CLI (its agent side) and returns what it printed. */
    fun cli(vararg args: String): String {
        val p = ProcessBuilder(listOf("node", script.path) + args).redirectErrorStream(true).start()
        // Output is read in full before waiting, so a full pipe can't stall the process; check
        // then throws with the output on a timeout or a non-zero exit.
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor(20, TimeUnit.SECONDS) && p.exitValue() == 0) { out }
        return out
    }

    fun stop(p: Process) {
        p.destroy()
        // Waits up to 5 seconds for the process to exit after destroy.
        p.waitFor(5, TimeUnit.SECONDS)
    }
}

class HostMoriaCoreTest {
    private lateinit var facade: Process
    private lateinit var core: HostMoriaCore

    /**
     * first(pred) returns the first matching state, including the current one; withTimeout fails
     * the test after 10 seconds.
     */
    private fun until(pred: (WorkspaceState) -> Boolean): WorkspaceState =
        runBlocking { withTimeout(10_000) { core.state.first(pred) } }

    @BeforeTest fun start() {
        facade = StandIn.start()
        core = assertNotNull(HostMoriaCore.connectOrNull())
        runBlocking {
            // The handle is given with @ and a capital; a later check expects it stored as "ann".
            core.createAccount("Ann", "@Ann")
            core.createProject("Apollo", "🚀")
        }
    }

    @AfterTest fun stop() = StandIn.stop(facade)

    /**
     * The project's one conversation; single() throws if there is any other.
     */
    private val general get() = core.state.value.conversations.single().id

    @Test fun connectsAndMirrorsAccountAndProject() {
        val s = core.state.value
        assertEquals("Ann", s.me?.name)
        assertEquals("ann", s.me?.handle)
        assertEquals("Apollo", s.project?.name)
        assertEquals("General", s.conversations.single().title)
        // Reports and photos go to the directory config.json names: here the stand-in itself.
        assertEquals(File(StandIn.home, "config.json").readText().substringAfter("\"directoryUrl\":\"").substringBefore('"'), core.directoryUrl)
        // No facade: connectOrNull says so with null.
        StandIn.stop(facade)
        assertNull(HostMoriaCore.connectOrNull())
    }

    @Test fun sentMessageGoesFromDraftToSynced() = runBlocking {
        core.sendMessage(general, "  hello  ", null, null)
        // Shown at once (as a Sending draft, unless the facade was quicker than this line).
        assertEquals(MessageBody.Text("hello"), core.state.value.messages.getValue(general).last().body)
        val s = until { st -> st.messages.getValue(general).none { it.delivery == Delivery.Sending } }
        val sent = s.messages.getValue(general).single { it.body == MessageBody.Text("hello") }
        assertEquals(Delivery.Sent, sent.delivery)
        assertEquals(s.me?.id, sent.senderId)
        // Local drafts have ids starting with "draft-"; the synced message carries the facade's id
        // instead.
        assertTrue(!sent.id.startsWith("draft-"))
    }

    @Test fun failedSendIsMarkedFailedAndStays() {
        // The chat id is unknown, yet the message stays under it, marked Failed.
        runBlocking { core.sendMessage("no-such-chat", "lost", null, null) }
        val s = until { st -> st.messages["no-such-chat"]?.any { it.delivery == Delivery.Failed } == true }
        assertEquals(MessageBody.Text("lost"), s.messages.getValue("no-such-chat").single().body)
    }

    @Test fun fileRoundTrip() = runBlocking {
        // 3000 bytes whose values follow the index, wrapping at 256.
        val bytes = ByteArray(3000) { it.toByte() }
        core.sendFile(general, OutgoingFile(bytes, "notes.bin", "application/octet-stream", FileKind.File, caption = "see"))
        val m = core.state.value.messages.getValue(general).last()
        val body = m.body as MessageBody.File
        assertEquals("notes.bin", body.name)
        assertEquals(3000L, body.size)
        assertEquals("see", body.caption)
        // An unknown message id yields null instead of throwing.
        assertContentEquals(bytes, core.loadFile(general, m.id))
        assertNull(core.loadFile(general, "no-such-message"))
    }

    @Test fun instructionsKeepVersionsAndRefuseAStaleBase() = runBlocking {
        // Null means the write was accepted and a string is the clash message; the first write has
        // no base version.
        assertNull(core.setGroupInstructions(general, " Be brief. ", emptyMap(), null))
        // Writing again with a null base once a version exists is refused as stale.
        val clash = core.setGroupInstructions(general, "Be long.", emptyMap(), null)
        assertNotNull(clash)
        assertTrue("changed" in clash, clash)
        // Based on version 1, the write succeeds and becomes version 2; history holds the trimmed
        // texts.
        assertNull(core.setGroupInstructions(general, "Be kind.", emptyMap(), 1))
        val history = core.instructionsHistory(general)
        assertEquals(listOf(1 to "Be brief.", 2 to "Be kind."), history.map { it.version to it.text })
        assertEquals(2, core.state.value.conversation(general)?.instructions?.version)
    }

    @Test fun enrolledAgentIsApprovedIntoAChat() = runBlocking {
        val token = core.createEnrollmentToken(AiApp.ClaudeCode, EnrollDetails("helper", "sonnet", ""))
        // Creating the token records the chosen app in state, and approval clears it again.
        assertEquals(AiApp.ClaudeCode, core.state.value.app)
        // The CLI enrolls with the token from a separate process, as an agent would.
        StandIn.cli("agent", "enroll", token.token, "--handle", "helper")
        val request = until { it.enrollments.isNotEmpty() }.enrollments.single()
        assertEquals("helper", request.proposedName)
        val agent = core.approveEnrollment(request.id, AgentGrant("helper", emptyList(), CommandAcl.OnlyOperator, 0.0, listOf(general)))
        val s = core.state.value
        assertEquals(listOf(agent.id), s.agents.map { it.id })
        assertEquals(listOf(agent.id), s.conversation(general)?.agentIds)
        assertTrue(s.enrollments.isEmpty())
        assertNull(s.app)
        // With these policy flags, the preview for local egress must report that only local is
        // allowed.
        core.setChatPolicy(general, false, true, false)
        assertTrue(assertNotNull(core.previewAgentByHandle(general, "helper", Egress.Local)).onlyLocalAllowed)
    }

    @Test fun profileIsSavedAndLoadedBack() = runBlocking {
        val p = MyProfile("Ann Lee", about = "Builds rockets", links = listOf("https://ex.com" to "site"), public = false)
        core.setProfile(p)
        assertEquals("Ann Lee", core.state.value.me?.name)
        // A fresh connection loads the profile from the facade once `me` is known.
        val again = assertNotNull(HostMoriaCore.connectOrNull())
        // Polls every 50 ms because the new connection loads the profile after it connects.
        withTimeout(10_000) { while (again.myProfile() != p) kotlinx.coroutines.delay(50) }
    }

    @Test fun longPollSeesAnotherWritersChange() {
        // A second connection makes the change; the first core sees it without acting.
        val other = assertNotNull(HostMoriaCore.connectOrNull())
        val id = runBlocking { other.createConversation("Launch", emptyList(), emptyList()) }
        assertEquals("Launch", until { st -> st.conversation(id) != null }.conversation(id)?.title)
    }
}
