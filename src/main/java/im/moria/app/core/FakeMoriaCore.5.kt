/*
 * A demo core that keeps the whole workspace in one MutableStateFlow of WorkspaceState and changes
 * it only through copy-and-replace updates. Agent photo calls are recorded, and they can be made
 * to fail with a set reason. Revoking an agent removes it everywhere and leaves a notice where it
 * had been present. Opening a DM reuses a matching one, and creating a chat puts it first.
 * Answering a quick option posts the user's answer, and then a reply as that post's continuation.
 * Short delays stand in for latency.
 */
package im.moria.app.core

import im.moria.app.model.Agent
import im.moria.app.model.Conversation
import im.moria.app.model.ConversationKind
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.model.QuickAnswer
import im.moria.app.model.WorkspaceState
import im.moria.app.nowMillis
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// This excerpt holds the part of FakeMoriaCore that fakes agent photo and revoke
// handling, conversation opening and creation, and answering quick options.
// It relies on these members declared elsewhere in the class:
//   companion: val EMOJI: List<String>, val REPLIES: List<String>, var counter: Int
//   override val state: StateFlow<WorkspaceState>
//   private fun post(m: Message, then: suspend () -> Unit)
//   private fun notice(conversationId: String, text: String, offset: Long = ...): Message
class FakeMoriaCore : MoriaCore {

    // ── Demo replies + reactions ─────────────────────────────────────
    private companion object {
        /** A fresh id: the prefix, a running counter and a random suffix. */
        fun id(prefix: String): String {
            // The counter is raised before use, so with counter at 4, id("c") gives "c5_" plus a
            // suffix from 1000 to 9998, since the upper bound of nextInt is exclusive.
            counter++
            return "$prefix${counter}_${Random.nextInt(1000, 9999)}"
        }

        /**
         * This shuffles a copy of EMOJI and keeps the first four, or all of them if there are
         * fewer.
         */
        fun emoji4(): List<String> = EMOJI.shuffled().take(4)
    }

    private val _state = MutableStateFlow(WorkspaceState())

    // ── Agent picture recorder ──────────────────────────────────────────
    /** Every `setAgentPhoto` call the UI has made, in order. */
    private val agentPhotoRequests = mutableListOf<Pair<String, ByteArray?>>()

    /** When non-null, `setAgentPhoto` rejects with this reason instead of succeeding. */
    private var agentPhotoAnswer: String? = null

    /** Set an agent's picture. */
    override suspend fun setAgentPhoto(agentId: String, jpeg: ByteArray?): String? {
        delay(300)
        // The request is recorded before the failure check, so rejected calls are also logged, and
        // a null picture is logged as a clear.
        agentPhotoRequests += agentId to jpeg
        // A non-null return is the failure reason, and state is left untouched; null means
        // success.
        if (agentPhotoAnswer != null) return agentPhotoAnswer

        // Demo picture: a fixed reference plus the hash of the picture's bytes;
        // a null picture clears both.
        updateAgent(agentId) {
            it.copy(
                photoRef = jpeg?.let { "demo:agent-photo" },
                photoSha256 = jpeg?.let { bytes -> FileBox.sha256Hex(bytes) },
            )
        }
        return null
    }

    private fun updateAgent(agentId: String, f: (Agent) -> Agent) {
        // Every agent with a matching id is transformed, and an unknown id leaves the list as it
        // was.
        _state.update { s -> s.copy(agents = s.agents.map { if (it.id == agentId) f(it) else it }) }
    }

    /** Forget an agent outright. The demo applies it at once, so there is no approval
     *  to wait for and the future always resolves null. */
    override suspend fun revokeAgent(agentId: String): String? {
        delay(400)
        // One update changes agents, conversations and messages together. The name is read from
        // the old snapshot before the agent disappears, with "Agent" as the fallback.
        _state.update { s ->
            val name = s.agent(agentId)?.name ?: "Agent"
            s.copy(
                agents = s.agents.filterNot { it.id == agentId },
                conversations = s.conversations.map { c -> c.copy(agentIds = c.agentIds - agentId) },
                messages = s.messages.mapValues { (convId, msgs) ->
                    val lost = s.conversation(convId)?.agentIds?.contains(agentId) == true
                    if (lost) msgs + notice(convId, "$name was removed and can't read new messages.") else msgs
                },
            )
        }
        return null
    }

    override suspend fun openDm(peerId: String): String {
        // Reuse an existing DM with that peer, else create one (for a person or an
        // agent). An agent DM has only you as a member, with the agent in agentIds.
        val s = state.value
        // Only a Dm whose peerId matches is reused; group chats with that peer are ignored.
        s.conversations.firstOrNull { it.kind == ConversationKind.Dm && it.peerId == peerId }?.let { return it.id }
        // This throws IllegalStateException when no account is signed in.
        val me = s.me ?: error("no account")
        val isAgentPeer = s.agent(peerId) != null
        val added = Conversation(
            id = id("c"), title = s.nameOf(peerId),
            memberIds = if (isAgentPeer) listOf(me.id) else listOf(me.id, peerId),
            agentIds = if (isAgentPeer) listOf(peerId) else emptyList(),
            kind = ConversationKind.Dm, peerId = peerId,
        )
        // The empty message list is registered along with the conversation, so message lookups for
        // the new id succeed. DMs are appended at the end.
        _state.update { it.copy(conversations = it.conversations + added, messages = it.messages + (added.id to emptyList())) }
        return added.id
    }

    override suspend fun createConversation(
        title: String, agentIds: List<String>, personIds: List<String>,
    ): String {
        // This throws a NullPointerException without an account. A blank title such as "  "
        // becomes "New chat". distinct drops repeats, including the user's own id if it is passed
        // in personIds.
        val me = _state.value.me!!
        val conv = Conversation(
            id = id("c"), title = title.trim().ifEmpty { "New chat" },
            memberIds = (listOf(me.id) + personIds).distinct(), agentIds = agentIds,
            isAdmin = true,
        )
        _state.update {
            it.copy(conversations = listOf(conv) + it.conversations, messages = it.messages + (conv.id to emptyList()))
        }
        return conv.id
    }

    override suspend fun answerOption(conversationId: String, messageId: String, option: QuickAnswer) {
        val s = _state.value
        // If there is no account or no matching message, it returns without posting anything.
        val me = s.me ?: return
        val asked = s.messages[conversationId]
            ?.firstOrNull { it.id == messageId }
            ?: return
        // This is null when the sender isn't an agent, and it is passed on unchanged to the reply.
        val toAgent = s.agent(asked.senderId)
        // The reply runs as the post's continuation, so it follows the answer.
        post(
            Message(
                id("m"), conversationId, me.id, MessageBody.Text(option.label),
                nowMillis(), answerTo = messageId, answerOption = option.id,
            ),
        ) { answerOptionReply(toAgent, conversationId, option, me, messageId) }
    }

}
