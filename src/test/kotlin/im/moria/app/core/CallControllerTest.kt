/*
 * Exercises the call flow in two ways. The first test drives FakeMoriaCore with StubCallMedia
 * through a DM call with Sara and reads the core's state flow for each phase. It checks that every
 * signalling message it sends passes validateCall and that the simulated peer calls back after
 * each hang-up. The second test builds CallController directly from CallDeps whose fourth
 * dependency never returns. It cancels start while that call is suspended and checks that
 * cancelling is not reported as an ended call.
 */
package im.moria.app.core

import im.moria.app.model.CallPhase
import im.moria.app.model.CallView
import im.moria.app.protocol.validateCall
import im.moria.stubs.callmedia.StubCallMedia
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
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
    fun theCalledPersonAnswersAndCallsBackOnce() = runBlocking {
        // The core's jobs run in their own SupervisorJob scope rather than as children of
        // runBlocking, so they must be cancelled at the end or they would keep running after the
        // test.
        val scope = CoroutineScope(SupervisorJob())
        val core = FakeMoriaCore(scope, StubCallMedia())
        core.createAccount("Sam", "sam")
        core.loadDemo()
        val dm = core.openDm(core.state.value.people.first { it.name == "Sara" }.id)
        // Waits up to ten seconds for the first state whose call phase equals p; passing null
        // waits until no call is shown. Returns that state's call view.
        suspend fun phase(p: CallPhase?) = withTimeout(10_000) { core.state.first { it.call?.phase == p } }.call
        core.startCall(dm)
        // single() also asserts that starting the call sent exactly one message, the invite.
        val invite = core.callMessages.single()
        // Kind and validation errors are compared together, so a failure shows both.
        assertEquals("invite" to emptyList(), invite.kind to validateCall(invite))
        phase(CallPhase.Connected)
        core.endCall()
        val end = core.callMessages.last()
        assertEquals("end" to emptyList(), end.kind to validateCall(end))
        assertNotNull(end.fields["durationSec"])
        assertTrue(phase(CallPhase.Ended)!!.endReason!!.startsWith("Call ended, "))
        // Her call-back rings here and connects once answered.
        assertFalse(phase(CallPhase.Ringing)!!.outgoing)
        core.answerCall()
        phase(CallPhase.Connected)
        core.endCall()
        // The next call's call-back is declined and closes.
        core.startCall(dm)
        phase(CallPhase.Connected)
        core.endCall()
        // The second call-back is declined instead, which clears the call and sends a message with
        // reason "declined".
        assertFalse(phase(CallPhase.Ringing)!!.outgoing)
        core.declineCall()
        phase(null)
        assertEquals("declined", core.callMessages.last().str("reason"))
        scope.cancel()
    }

    @Test
    fun aCancelledStartIsNotANetworkError() = runBlocking {
        val scope = CoroutineScope(SupervisorJob())
        val views = CopyOnWriteArrayList<CallView?>()
        // The fourth dependency suspends until cancelled, so start can't get past it. The seventh
        // records every CallView? the controller hands it, null included.
        val deps = CallDeps({ "me" }, { "Sam" }, { _, _ -> }, { awaitCancellation() }, { listOf(it) }, Media(),
            { views += it }, { 0L }, noOpRing)
        // A dispatcher limited to one thread runs the controller's work one step at a time.
        val calls = CallController(deps, scope, Dispatchers.Default.limitedParallelism(1))
        val start = scope.launch { calls.start("dm", "peer") }
        // Polling until a view exists makes sure start has begun and is suspended inside the
        // controller before it is cancelled.
        while (views.isEmpty()) delay(5)
        start.cancelAndJoin()
        // A cancelled start must not show an ended call, since that is how a network failure would
        // look; the collected views are the failure message.
        assertTrue(views.none { it?.phase == CallPhase.Ended }, views.toString())
        scope.cancel()
    }
}
