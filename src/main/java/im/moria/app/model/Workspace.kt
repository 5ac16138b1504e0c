/*
 * The whole workspace as one immutable snapshot: who I am, the project, its people, agents,
 * computers, chats with their messages, tasks, approvals and pending enrollments, plus the live
 * call. Both cores publish it through MoriaCore.state and every screen reads from it.
 */
package im.moria.app.model

/** One snapshot of everything the app shows. A core replaces it as a whole on each change. */
data class WorkspaceState(
    val me: Person? = null,
    val project: Project? = null,
    val people: List<Person> = emptyList(),
    val agents: List<Agent> = emptyList(),
    val hosts: List<Host> = emptyList(),
    val conversations: List<Conversation> = emptyList(),
    val messages: Map<String, List<Message>> = emptyMap(),
    val tasks: List<Task> = emptyList(),
    val approvals: List<Approval> = emptyList(),
    val enrollments: List<EnrollmentRequest> = emptyList(),
    /** The AI app being connected, while the core waits for its enrollment request. */
    val app: AiApp? = null,
    val invitesCreated: Int = 0,
    /** Conversation id to the ids of agents typing there. */
    val typing: Map<String, List<String>> = emptyMap(),
    /** Conversation id to agent id to how far that agent's reply has got. */
    val progress: Map<String, Map<String, ReplyProgress>> = emptyMap(),
    val signedOut: Boolean = false,
    /** The home tab to show. */
    val tab: Int = 0,
    /** The call in progress or just ended; null when there is none. */
    val call: CallView? = null,
    /** Whether this core can place calls at all (it has call media). */
    val calling: Boolean = false,
) {
    fun conversation(id: String): Conversation? = conversations.firstOrNull { it.id == id }
    fun agent(id: String?): Agent? = agents.firstOrNull { it.id == id }
    fun person(id: String?): Person? = people.firstOrNull { it.id == id }
    fun approval(id: String): Approval? = approvals.firstOrNull { it.id == id }

    /** The display name of a person or agent id; "You" is not substituted. */
    fun nameOf(id: String?): String = person(id)?.name ?: agent(id)?.name ?: "Someone"

    /** The name of the person who runs [a]: a member of the workspace, else the name the agent gives. */
    fun ownerName(a: Agent): String = person(a.operatorId)?.name ?: a.operatorName ?: "someone"
}

/** Whether a call can be placed in [c]: calling is on, no call is live and it is a direct chat with a person. */
fun canCall(ws: WorkspaceState, c: Conversation): Boolean =
    ws.calling && (ws.call == null || ws.call.phase == CallPhase.Ended) &&
        c.kind == ConversationKind.Dm && c.peerId != null && ws.person(c.peerId) != null

/** What a sender is: a person or an agent. */
enum class PrincipalKind { Human, Agent }

data class Project(val id: String, val name: String, val emoji: String)
