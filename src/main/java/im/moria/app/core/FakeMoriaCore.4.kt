/*
 * Simulates the workspace backend in memory: every operation reads and rewrites one WorkspaceState
 * held in a StateFlow that observers collect. The token calls suspend briefly, build a random
 * token and its install instructions, and start a delayed coroutine in the given scope. Approve
 * and deny calls then remove the matching request from the enrollments list. Both token flows
 * share one background job slot, so starting either one cancels whatever the other had scheduled.
 */
package im.moria.app.core

import im.moria.app.core.net.Endpoints
import im.moria.app.core.net.enrollInstruction
import im.moria.app.core.net.enrollManualSteps
import im.moria.app.model.Agent
import im.moria.app.model.AgentGrant
import im.moria.app.model.AgentSource
import im.moria.app.model.AgentState
import im.moria.app.model.AiApp
import im.moria.app.model.Egress
import im.moria.app.model.EnrollDetails
import im.moria.app.model.EnrollmentRequest
import im.moria.app.model.EnrollmentToken
import im.moria.app.model.Host
import im.moria.app.model.WorkspaceState
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// In-memory MoriaCore that simulates enrollment and host pairing.
class FakeMoriaCore(private val scope: CoroutineScope) : MoriaCore {

    /**
     * The initial state comes from seed(), and later changes go through update, which retries its
     * transform so writes from concurrent coroutines are not lost.
     */
    private val _state = MutableStateFlow(seed())
    override val state: StateFlow<WorkspaceState> = _state

    /**
     * Only one simulated wait is ever pending; each new token request and stopWaitingForEnrollment
     * cancel the previous one.
     */
    private var enrollmentJob: Job? = null

    private companion object {
        /**
         * An id joins the prefix, the pre-incremented counter and a random number from 1000 to
         * 9998, giving something like "a3_4821".
         */
        fun id(prefix: String): String = "$prefix${++counter}_${Random.nextInt(1000, 9999)}"
        fun emoji4(): List<String> = EMOJI.shuffled().take(4)
    }

    override suspend fun createEnrollmentToken(app: AiApp, details: EnrollDetails): EnrollmentToken {
        delay(250)
        // Twenty characters are drawn from a 57-character alphabet that leaves out I, O, l, 0 and
        // 1, and nextInt(57) reaches every index.
        val token = "qet_" + (1..20).map { "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"[Random.nextInt(57)] }.joinToString("")
        val cmd = enrollInstruction(token, app.runtime, Endpoints.PUBLIC, details)
        // The app recorded here marks what is being enrolled; stopWaitingForEnrollment and
        // approveEnrollment reset it to null.
        _state.update { it.copy(app = app) }
        enrollmentJob?.cancel()
        enrollmentJob = scope.launch {
            delay(3000)
        }
        return EnrollmentToken(
            token,
            cmd,
            ttlMinutes = 15,
            manualSteps = enrollManualSteps(token, app.runtime, Endpoints.PUBLIC, details),
        )
    }

    override fun stopWaitingForEnrollment() {
        // Stop waiting and clear the app that was being enrolled.
        enrollmentJob?.cancel()
        _state.update { it.copy(app = null) }
    }

    override suspend fun approveEnrollment(requestId: String, grant: AgentGrant): Agent {
        delay(500)
        val s = _state.value
        // first throws if no request has this id, and the non-null assertion throws when there is
        // no current user.
        val req = s.enrollments.first { it.id == requestId }
        val me = s.me!!
        val agent = Agent(
            id("a"), grant.name, "Connected from ${req.app.label}.",
            me.id, AgentSource.AiApp, "${req.app.label} on ${req.machine}", req.model,
            req.egress, req.egressVendor, grant.tools, req.sideEffects, grant.commandAcl,
            AgentState.Idle, 0.0, grant.budgetUsd, req.matchCode
        )
        // The agent is added to the granted conversations before its request is removed.
        addAgentToConversations(agent, grant.conversationIds)
        // The approved request is removed by equality, and clearing app ends the enrollment.
        _state.update { it.copy(enrollments = it.enrollments - req, app = null) }
        return agent
    }

    override suspend fun denyEnrollment(requestId: String) {
        // An unknown id leaves the list unchanged.
        _state.update { it.copy(enrollments = it.enrollments.filterNot { e -> e.id == requestId }) }
    }

    override suspend fun createHostPairing(): EnrollmentToken {
        delay(250)
        val token = "qet_" + (1..20).map { "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"[Random.nextInt(57)] }.joinToString("")
        // Demo: add a pending host request after a short delay.
        enrollmentJob?.cancel()
        enrollmentJob = scope.launch {
            delay(3000)
            val req = EnrollmentRequest(
                id("e"), "mb-laptop", AiApp.Other, "", Egress.Local, null,
                "mb-laptop (macOS)", emptyList(), emptyList(), emoji4(), available = true
            )
            // After three seconds, unless cancelled first, a pending host request appears in
            // enrollments and waits for approval.
            _state.update { it.copy(enrollments = it.enrollments + req) }
        }
        return EnrollmentToken(
            token,
            "moria pair --token $token",
            ttlMinutes = 15,
            manualSteps = "curl -fsSL https://get.install.example/cli | sh\nmoria pair --token $token"
        )
    }

    override suspend fun approveHostPairing(requestId: String): Host {
        delay(400)
        val host = Host(id("h"), "mb-laptop", "macOS", true, emptyList())
        // The host is added and the request dropped in a single update, so observers never see
        // only one of the two changes.
        _state.update { it.copy(hosts = it.hosts + host, enrollments = it.enrollments.filterNot { e -> e.id == requestId }) }
        return host
    }
}
