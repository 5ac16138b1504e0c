package im.moria.app.core

import im.moria.app.model.CallPhase
import im.moria.app.model.CallView
import im.moria.app.protocol.validateCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CallControllerTest {
    /** Microphone and room that always work; nobody else ever joins. */
    private class Media : CallMedia {
        override suspend fun openMic(): String? = null
        override suspend fun openCamera(): String? = null
        override suspend fun closeCamera() {}
        override suspend fun cameraCount() = 1
        override suspend fun switchCamera(): String? = null
        override suspend fun join(url: String, token: String, key: String, keyIndex: Int, allowed: List<String>, hooks: CallHooks) =
            object : CallSession {
                override suspend fun leave() {}
                override suspend fun setMuted(muted: Boolean) {}
                override suspend fun publishCamera(): String? = null
            }
    }

    @Test
    fun callStartsWithAValidInviteAndEnds() = runBlocking {
        val scope = CoroutineScope(SupervisorJob())
        val core = FakeMoriaCore(scope, Media())
        core.createAccount("Sam", "sam")
        core.loadDemo()
        val dm = core.openDm(core.state.value.people.first { it.name == "Sara" }.id)
        core.startCall(dm)
        assertEquals(CallPhase.Ringing, core.state.value.call?.phase)
        val invite = core.callMessages.single()
        assertEquals("invite" to emptyList(), invite.kind to validateCall(invite))
        core.endCall()
        val end = core.callMessages.last()
        assertEquals("end" to emptyList(), end.kind to validateCall(end))
        assertNull(end.fields["durationSec"])
        assertEquals(CallPhase.Ended, core.state.value.call?.phase)
        scope.cancel()
    }

    @Test
    fun aCancelledStartIsNotANetworkError() = runBlocking {
        val scope = CoroutineScope(SupervisorJob())
        val views = CopyOnWriteArrayList<CallView?>()
        val deps = CallDeps({ "me" }, { "Sam" }, { _, _ -> }, { awaitCancellation() }, { listOf(it) }, Media(),
            { views += it }, { 0L }, noOpRing)
        val calls = CallController(deps, scope, Dispatchers.Default.limitedParallelism(1))
        val start = scope.launch { calls.start("dm", "peer") }
        while (views.isEmpty()) delay(5)
        start.cancelAndJoin()
        assertTrue(views.none { it?.phase == CallPhase.Ended }, views.toString())
        scope.cancel()
    }
}
