/*
 * Converts a decoded host state payload into the app's domain WorkspaceState. StateDto holds lists
 * and maps of DTOs, and toWorkspace converts each collection separately before assembling one
 * WorkspaceState. Enum-valued fields arrive as strings and are matched against constant names, so
 * unknown values fall back to a default or to null instead of failing. Task and approval links
 * also pass through cardLinks together with their free text.
 */
package im.moria.app.core.host

import im.moria.app.model.AiApp
import im.moria.app.model.Approval
import im.moria.app.model.ApprovalStatus
import im.moria.app.model.Egress
import im.moria.app.model.EnrollmentRequest
import im.moria.app.model.Host
import im.moria.app.model.Project
import im.moria.app.model.ProviderKind
import im.moria.app.model.ProviderStatus
import im.moria.app.model.ReplyProgress
import im.moria.app.model.Risk
import im.moria.app.model.Task
import im.moria.app.model.TaskState
import im.moria.app.model.WorkspaceState
import im.moria.app.protocol.cardLinks

import kotlinx.serialization.Serializable

/**
 * Serializable snapshot of the host's workspace state. Every field has a default, so missing
 * fields decode to empty values.
 */
@Serializable
data class StateDto(
    val me: PersonDto? = null,
    val project: ProjectDto? = null,
    val people: List<PersonDto> = emptyList(),
    val agents: List<AgentDto> = emptyList(),
    val hosts: List<HostDto> = emptyList(),
    val conversations: List<ConversationDto> = emptyList(),
    val messages: Map<String, List<MessageDto>> = emptyMap(),
    val tasks: List<TaskDto> = emptyList(),
    val approvals: List<ApprovalDto> = emptyList(),
    val enrollments: List<EnrollmentDto> = emptyList(),
    val waitingFor: String? = null,
    val invitesCreated: Int = 0,
    val typing: Map<String, List<String>> = emptyMap(),
    val progress: Map<String, Map<String, ProgressDto>> = emptyMap(),
    val signedOut: Boolean = false,
) {
    /** Maps host DTOs into the domain [WorkspaceState]. */
    fun toWorkspace(): WorkspaceState {
        // A missing me or project stays null in the result instead of becoming an empty model.
        val meModel = me?.toModel()
        val projectModel = project?.let { Project(it.id, it.name, it.emoji) }
        val peopleModels = people.map { it.toModel() }
        val agentModels = agents.map { it.toModel() }
        val hostModels = hosts.map { h ->
            Host(
                id = h.id,
                name = h.name,
                os = h.os,
                online = h.online,
                // Providers with an unknown kind are dropped.
                providers = h.providers.mapNotNull { p ->
                    ProviderKind.values().firstOrNull { it.name == p.kind }
                        ?.let { kind -> ProviderStatus(kind, p.ok) }
                },
            )
        }
        val conversationModels = conversations.map { it.toModel() }
        // Conversation keys are kept as they are, but any message whose toModel returns null is
        // dropped, so a key can end up with an empty list.
        val messageModels = messages.mapValues { (_, list) -> list.mapNotNull { it.toModel() } }
        // The state name match is exact and case-sensitive, so any string that is not a TaskState
        // constant name becomes TaskState.Open.
        val taskModels = tasks.map { t ->
            val state = TaskState.values().firstOrNull { it.name == t.state } ?: TaskState.Open
            // Reduce the raw refs to the typed card links.
            val links = cardLinks(t.links.map { it.toLink() }, t.note)
            // Arguments are positional, so this order must track the Task constructor's parameter
            // order.
            Task(t.id, t.conversationId, t.title, t.assigneeId, state, t.note, t.progress, t.startedAt, t.updatedAt,
                t.parentId, links, t.creatorId)
        }
        val approvalModels = approvals.map { a ->
            val risk = Risk.values().firstOrNull { it.name == a.risk } ?: Risk.Medium
            // An unrecognised risk falls back to Medium and an unrecognised status to Pending, so
            // a bad value never fails the whole snapshot.
            val status = ApprovalStatus.values().firstOrNull { it.name == a.status } ?: ApprovalStatus.Pending
            // Approvals give cardLinks their preview text, where tasks give it their note.
            val links = cardLinks(a.links.map { it.toLink() }, a.preview)
            Approval(a.id, a.conversationId, a.agentId, a.taskId, a.action, a.preview, risk, status, links)
        }
        val enrollmentModels = enrollments.map { e ->
            val app = AiApp.values().firstOrNull { it.name == e.app } ?: AiApp.Other
            // Unknown app names become AiApp.Other and unknown egress becomes Egress.ThirdParty.
            val egress = Egress.values().firstOrNull { it.name == e.egress } ?: Egress.ThirdParty
            EnrollmentRequest(e.id, e.proposedName, app, e.model, egress, e.egressVendor, e.machine,
                e.tools, e.sideEffects, e.matchCode)
        }
        // Unlike the other enum lookups, this one has no fallback: a null or unrecognised name
        // leaves waitingFor null.
        val app = waitingFor?.let { w -> AiApp.values().firstOrNull { it.name == w } }
        // Both map levels keep their keys; only the innermost values are rebuilt as ReplyProgress.
        val progressModels = progress.mapValues { (_, inner) ->
            inner.mapValues { (_, p) -> ReplyProgress(p.stage, p.startedAt, p.queued) }
        }
        // typing is passed through unchanged, and waitingFor becomes app.
        return WorkspaceState(
            me = meModel,
            project = projectModel,
            people = peopleModels,
            agents = agentModels,
            hosts = hostModels,
            conversations = conversationModels,
            messages = messageModels,
            tasks = taskModels,
            approvals = approvalModels,
            enrollments = enrollmentModels,
            app = app,
            invitesCreated = invitesCreated,
            typing = typing,
            progress = progressModels,
            signedOut = signedOut,
        )
    }
}
