/*
 * What the app asks of a core. Every screen talks to one MoriaCore: FakeMoriaCore holds the whole
 * workspace in memory, HostMoriaCore asks the local facade on this computer. The workspace comes
 * as one StateFlow; the calls change it and the flow follows. Members that only one core serves
 * have a body here: off, empty or doing nothing.
 */
package im.moria.app.core

import im.moria.app.model.Agent
import im.moria.app.model.AgentBudget
import im.moria.app.model.AgentGrant
import im.moria.app.model.AgentPhotoSetting
import im.moria.app.model.AgentPreview
import im.moria.app.model.AiApp
import im.moria.app.model.CommandAcl
import im.moria.app.model.DmFrom
import im.moria.app.model.DmSettingView
import im.moria.app.model.Egress
import im.moria.app.model.EnrollDetails
import im.moria.app.model.EnrollmentToken
import im.moria.app.model.GroupInstructionsView
import im.moria.app.model.Host
import im.moria.app.model.HostStatusView
import im.moria.app.model.MyProfile
import im.moria.app.model.Person
import im.moria.app.model.PublicAgent
import im.moria.app.model.QuickAnswer
import im.moria.app.model.Role
import im.moria.app.model.WorkspaceState
import im.moria.app.protocol.InstructionSection
import kotlinx.coroutines.flow.StateFlow

interface MoriaCore {
    val state: StateFlow<WorkspaceState>

    /** The directory server for reports, beta requests and usage pings; null sends nothing. */
    val directoryUrl: String? get() = null

    // Account and recovery
    suspend fun createAccount(name: String, handle: String)
    suspend fun joinWithInvite(code: String, name: String, handle: String): Boolean
    suspend fun loginWithRecovery(words: List<String>, name: String): Boolean
    suspend fun signInAgain(words: List<String>): Boolean
    fun recoveryWords(): List<String>
    val canRotateRecoveryKey: Boolean
    /** A rotation was started and not finished. */
    suspend fun recoveryRotationPending(): Boolean = false
    suspend fun rotateRecoveryKey(): RotationResult
    suspend fun logout()
    suspend fun deleteAccount()
    suspend fun createProject(name: String, emoji: String)
    suspend fun loadDemo()
    val hasDemo: Boolean get() = false

    // Profile
    fun myProfile(): MyProfile?
    suspend fun setProfile(p: MyProfile)

    // Passkeys
    val canUsePasskeys: Boolean get() = false
    suspend fun savePasskey() {}
    suspend fun signInWithPasskey(): Boolean = false
    suspend fun passkeys(): List<PasskeyInfo> = emptyList()
    suspend fun removePasskey(credentialId: String): Boolean = false

    // Linked devices
    val canLinkDevices: Boolean
    suspend fun offerDeviceLink(deviceName: String): LinkOffer
    suspend fun awaitDeviceLink(offer: LinkOffer, name: String): Boolean
    suspend fun previewDeviceLink(url: String): LinkPreview?
    suspend fun approveDeviceLink(url: String): Boolean

    // Connecting apps and computers
    suspend fun createEnrollmentToken(app: AiApp, details: EnrollDetails): EnrollmentToken
    fun stopWaitingForEnrollment()
    suspend fun approveEnrollment(requestId: String, grant: AgentGrant): Agent
    suspend fun denyEnrollment(requestId: String)
    suspend fun createHostPairing(): EnrollmentToken
    suspend fun approveHostPairing(requestId: String): Host
    suspend fun hostStatus(hostId: String): HostStatusView
    /** Runs [cmd] on the computer; null when it went through, else what went wrong. */
    suspend fun hostCommand(hostId: String, cmd: String, args: Map<String, String>): String? = null
    fun forgetHost(hostId: String) {}

    // Agents
    suspend fun setAgentPhoto(agentId: String, jpeg: ByteArray?): String?
    suspend fun agentPhotoSetting(agentId: String): AgentPhotoSetting? = null
    suspend fun revokeAgent(agentId: String): String?
    suspend fun setAgentPaused(agentId: String, paused: Boolean) {}
    suspend fun setCommandAcl(agentId: String, acl: CommandAcl) {}
    suspend fun dmSetting(agentId: String): DmSettingView
    suspend fun setDmSetting(agentId: String, dm: DmFrom): String?
    suspend fun setAgentEgress(agentId: String, egress: Egress)
    suspend fun setAgentBudget(conversationId: String, agentId: String, budget: AgentBudget?)

    // Chats
    suspend fun openDm(peerId: String): String
    suspend fun createConversation(title: String, agentIds: List<String>, personIds: List<String>): String
    suspend fun deleteConversation(conversationId: String, forEveryone: Boolean): String?
    /** Deleting a chat for myself also erases its messages on this device. */
    val deleteErasesMessages: Boolean get() = true
    suspend fun markRead(conversationId: String)
    /** Loads older messages; false when there are none. */
    suspend fun loadOlder(conversationId: String): Boolean = false

    // Messages
    suspend fun sendMessage(conversationId: String, text: String, inReplyTo: String?, thread: String?)
    suspend fun react(conversationId: String, messageId: String, emoji: String, add: Boolean)
    suspend fun retryMessage(conversationId: String, messageId: String)
    suspend fun deleteUnsent(conversationId: String, messageId: String)
    suspend fun answerOption(conversationId: String, messageId: String, option: QuickAnswer)
    suspend fun sendFile(conversationId: String, file: OutgoingFile)
    suspend fun loadFile(conversationId: String, messageId: String): ByteArray?

    // Agents in chats
    suspend fun previewAgentByHandle(conversationId: String, handle: String, egress: Egress): AgentPreview?
    suspend fun addAgentByHandle(conversationId: String, handle: String, egress: Egress): Boolean
    suspend fun searchAgents(query: String): List<PublicAgent>
    suspend fun addAgentToChat(conversationId: String, agentId: String)
    suspend fun removeFromChat(conversationId: String, memberId: String): String?
    suspend fun setChatPolicy(
        conversationId: String,
        agentsMayAddressAgents: Boolean,
        localOnlyAgents: Boolean,
        introduceToNewPeople: Boolean,
    )
    suspend fun instructionsHistory(conversationId: String): List<GroupInstructionsView>
    /** Saves new instructions on top of [baseVersion]; null when saved, else why not. */
    suspend fun setGroupInstructions(
        conversationId: String,
        text: String,
        sections: Map<String, InstructionSection>,
        baseVersion: Int?,
    ): String?

    // Tasks and approvals
    suspend fun closeTask(taskId: String): String?
    suspend fun decideApproval(approvalId: String, approve: Boolean)

    // People
    suspend fun createInvite(role: Role, conversationIds: List<String>): String
    suspend fun setRole(personId: String, role: Role)
    suspend fun findPerson(handle: String): Person?
    suspend fun addPeopleToChat(conversationId: String, personIds: List<String>)
    suspend fun removePerson(personId: String): String?

    // Calls
    suspend fun startCall(conversationId: String, video: Boolean = false) {}
    suspend fun answerCall(video: Boolean? = null) {}
    suspend fun declineCall() {}
    suspend fun endCall() {}
    suspend fun setCallMuted(muted: Boolean) {}
    suspend fun setCallCamera(on: Boolean) {}
    suspend fun switchCallCamera() {}
    suspend fun dismissCall() {}
}
