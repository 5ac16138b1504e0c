/*
 * Simulates the core in memory, keeping all observable data in one MutableStateFlow of
 * WorkspaceState that collectors read through state. Adding an agent first runs the handle
 * preview, which resolves only two fixed handles after a short delay. It then folds the operator,
 * the agent, the membership change and a notice message into the state in a single update. Search
 * filters a fixed list of public agents.
 */
package im.moria.app.core

import im.moria.app.model.Agent
import im.moria.app.model.AgentPreview
import im.moria.app.model.AgentSource
import im.moria.app.model.AgentState
import im.moria.app.model.CommandAcl
import im.moria.app.model.Conversation
import im.moria.app.model.Egress
import im.moria.app.model.GroupInstructionsView
import im.moria.app.model.Person
import im.moria.app.model.PublicAgent
import im.moria.app.model.Role
import im.moria.app.model.Trust
import im.moria.app.model.WorkspaceState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class FakeMoriaCore : MoriaCore {
    /**
     * Keyed by conversation id, and a conversation with no entry yields an empty history.
     */
    private val instructionVersions = HashMap<String /*conv*/, List<GroupInstructionsView>>()

    private val _state = MutableStateFlow(WorkspaceState(conversations = emptyList()))
    override val state: StateFlow<WorkspaceState> = _state

    // ── operations

    override suspend fun previewAgentByHandle(
        conversationId: String, handle: String, egress: Egress,
    ): AgentPreview? {
        delay(150)
        val s = _state.value
        // Returns null when there is no current user or the conversation id is unknown, the same
        // result as an unrecognized handle.
        val me = s.me ?: return null
        val conv = s.conversation(conversationId) ?: return null
        val sara = s.people.firstOrNull { it.handle == "sara" && !it.isYou }
        // The handle is normalized before matching, so " @Scout " becomes "scout", and any other
        // handle returns null from the whole function.
        val (agentId, operator) = when (handle.trim().removePrefix("@").lowercase()) {
            "scribe" -> "b".repeat(64) to (sara ?: Person("f".repeat(64), "Sara", "sara", Role.Member))
            "scout" -> "e1".repeat(32) to Person("e".repeat(64), "Lena", "lena", Role.Member)
            else -> return null
        }
        val clean = handle.trim().removePrefix("@").lowercase()
        // addsOperator is true only when the operator is neither the current user nor already a
        // member, and addAgentByHandle uses it to pick the notice text and whether to add the
        // operator to the conversation.
        return AgentPreview(
            handle = clean, agentId = agentId,
            name = clean, operatorId = operator.id, operatorName = operator.name,
            operatorVerified = true, egress = Egress.Local,
            addsOperator = operator.id != me.id && conv.personIds.none { it == operator.id },
        )
    }
    override suspend fun addAgentByHandle(
        conversationId: String, handle: String, egress: Egress,
    ): Boolean {
        val preview = previewAgentByHandle(conversationId, handle, egress) ?: return false
        if (preview.blocked != null) return false

        // An operator unknown to the state is built from the preview, taking its handle from the
        // lowercased display name.
        val operator = _state.value.person(preview.operatorId) ?: Person(
            id = preview.operatorId, name = preview.operatorName,
            handle = preview.operatorName.lowercase(), role = Role.Member,
        )
        val agent = Agent(
            id = preview.agentId, name = preview.name, prompt = "",
            operatorId = operator.id, source = AgentSource.Hosted, model = "moria host",
            hardware = "", egress = preview.egress, cost = null, capabilities = emptyList(),
            contexts = emptyList(),
            commandAcl = CommandAcl.OnlyOperator, profileContext = AgentState.Idle,
            memoryUsedMb = 0.0, memoryCapMb = 0.0, showRecentActivity = emptyList(),
            trust = Trust.Verified, operatorFpr = operator.name,
        )
        // One atomic update means collectors never see the agent without its membership or notice.
        // Existing people and agents are kept, and distinct() leaves member lists unchanged on a
        // repeated add, though each call still appends a notice.
        _state.update { s ->
            val nextPeople = if (s.person(operator.id) == null) s.people + operator else s.people
            val nextAgents = if (s.agent(agent.id) == null) s.agents + agent else s.agents
            val nextConvs = s.conversations.map { c ->
                if (c.id != conversationId) c else c.copy(
                    agentIds = (c.agentIds + agent.id).distinct(),
                    personIds = if (preview.addsOperator) (c.personIds + operator.id).distinct() else c.personIds,
                )
            }
            val nextMsgs = s.messages.toMutableMap()
            nextMsgs[conversationId] = nextMsgs[conversationId].orEmpty() + notice(
                conversationId,
                if (preview.addsOperator) "You added the agent ${agent.name} and its owner ${operator.name}"
                else "You added the agent ${agent.name}",
            )
            s.copy(people = nextPeople, agents = nextAgents, conversations = nextConvs, messages = nextMsgs)
        }
        return true
    }

    override suspend fun searchAgents(query: String): List<PublicAgent> {
        delay(200)
        val all = listOf(
            PublicAgent("qwen", "a".repeat(64), "Answers math and code questions. Runs on Robin's Mac.", isVerified = false),
            PublicAgent("scribe", "b".repeat(64), "Takes meeting notes.", isVerified = true, tags = listOf("notes", "summaries")),
        )
        // A blank query returns every entry. Otherwise the query is matched case-insensitively as
        // a substring of the handle or bio, so "NOTES" matches the entry whose bio says "notes".
        return all.filter {
            query.isBlank() ||
                it.handle.contains(query, ignoreCase = true) ||
                it.bio.contains(query, ignoreCase = true)
        }
    }

    override suspend fun setChatPolicy(
        conversationId: String,
        agentsMayAddressAgents: Boolean, localOnlyAgents: Boolean, introduceToNewPeople: Boolean,
    ) {}

    override suspend fun instructionsHistory(conversationId: String) =
        instructionVersions[conversationId] ?: emptyList()
}
