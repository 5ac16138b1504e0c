/*
 * Carries out MoriaCore operations for this workspace by sending requests through post and call,
 * then calling sync so the shared state catches up. Host pairing and host status are not handled
 * here and answer with the onThisComputer text. dmSetting reads only the cached _state and sends
 * no request.
 */
package im.moria.app.core.host

import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.Agent
import im.moria.app.model.AgentGrant
import im.moria.app.model.CommandAcl
import im.moria.app.model.DmSettingView
import im.moria.app.model.EnrollmentToken
import im.moria.app.model.Host
import im.moria.app.model.HostStatusView
import im.moria.app.model.WorkspaceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class HostMoriaCore : MoriaCore {

    private val _state: MutableStateFlow<WorkspaceState>
    private val scope: CoroutineScope
    private val onThisComputer: String

    override fun stopWaitingForEnrollment() {
        // The request and sync run in a launched coroutine, so this method returns before either
        // finishes.
        scope.launch {
            // A failed cancel is ignored; the state is re-synced either way.
            runCatching { call("DELETE", "/v1/enrollments/waiting") }
            sync()
        }
    }

    override suspend fun approveEnrollment(requestId: String, grant: AgentGrant): Agent {
        val a = json.decodeFromString(
            AgentDto.serializer(),
            post(
                "/v1/enrollments/$requestId/approve",
                "name" to grant.name,
                "commandAcl" to grant.commandAcl.name,
                "conversationIds" to grant.conversationIds
            )
        )
        // sync runs only after the approve request and decoding succeed; if either throws, the
        // exception propagates and no sync happens.
        sync()
        return a.toModel()
    }

    override suspend fun denyEnrollment(requestId: String) {
        post("/v1/enrollments/$requestId/deny")
        sync()
    }

    /**
     * These throw with the onThisComputer message instead of doing any work.
     */
    override suspend fun createHostPairing(): EnrollmentToken = error(onThisComputer)
    override suspend fun approveHostPairing(requestId: String): Host = error(onThisComputer)

    override suspend fun hostStatus(hostId: String): HostStatusView = error(onThisComputer)

    /**
     * Unlike its neighbours, this returns the message as a normal result rather than throwing.
     */
    override suspend fun hostCommand(hostId: String, cmd: String, args: Map<String, String>): String =
        onThisComputer

    override fun forgetHost(hostId: String) {}

    override suspend fun setAgentPaused(agentId: String, paused: Boolean) {
        post("/v1/agents/$agentId/paused", "paused" to paused)
        sync()
    }

    override suspend fun revokeAgent(agentId: String): String? {
        // A failure becomes its plainError text and is returned, not thrown; null means the revoke
        // succeeded.
        val err = runCatching { post("/v1/agents/$agentId/revoke") }.exceptionOrNull()?.plainError()
        sync()
        return err
    }

    override suspend fun setCommandAcl(agentId: String, acl: CommandAcl) {
        post("/v1/agents/$agentId/commandAcl", "acl" to acl.name)
        sync()
    }

    override suspend fun dmSetting(agentId: String): DmSettingView {
        val dmFrom = _state.value.agent(agentId)?.dmFrom
        // A missing agent and a null dmFrom both fall through to the explanatory view.
        if (dmFrom != null) return DmSettingView(dmFrom)
        return DmSettingView(
            null,
            "This agent runs on another computer. Change it there, or from the phone paired with it.",
        )
    }

}
