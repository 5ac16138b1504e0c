package im.moria.app.core.host

import androidx.compose.runtime.internal.StabilityInferred
import im.moria.app.core.MoriaCore
import im.moria.app.model.AgentPreview
import im.moria.app.model.Egress
import im.moria.app.model.WorkspaceState
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow

@StabilityInferred(parameters = 0)
class HostMoriaCore : MoriaCore {

    /**
     * Starts as a default WorkspaceState; previewAgentByHandle reads only the snapshot held at
     * call time, so it sees no chats or user until something fills this in.
     */
    private val _state = MutableStateFlow(WorkspaceState())

    override suspend fun react(conversationId: String, messageId: String, emoji: String, add: Boolean) {
        // Any failure from post is swallowed here, so a failed reaction is silent and sync still
        // runs.
        runCatching {
            post(
                "/v1/conversations/$conversationId/reactions",
                arrayOf("messageId" to messageId, "emoji" to emoji, "add" to add),
            )
        }
        sync()
    }

    override suspend fun addAgentToChat(conversationId: String, agentId: String) {
        // Unlike react, post is not wrapped, so a failure reaches the caller and sync is skipped.
        post("/v1/conversations/$conversationId/agents", arrayOf("agentId" to agentId)); sync()
    }

    override suspend fun addAgentByHandle(conversationId: String, handle: String, egress: Egress): Boolean =
        runCatching {
            val resp = post(
                "/v1/conversations/$conversationId/agentsByHandle",
                arrayOf("handle" to handle, "egress" to egress.name),
            )
            // Decoded only to check the reply; the result itself is not used.
            json.decodeFromString(AddedByHandleDto.serializer(), resp.ifBlank { "{}" }); sync(); true
        }.getOrDefault(false)

    override suspend fun previewAgentByHandle(
        conversationId: String,
        handle: String,
        egress: Egress,
    ): AgentPreview? {
        // Normalises the handle, so " @Alice " becomes "alice", which is also the name used when
        // the card gives none.
        val h = handle.trim().removePrefix("@").lowercase()
        val r = runCatching {
            // A failed request or undecodable reply ends the preview with null.
            json.decodeFromString(HandleCardDto.serializer(), call("GET", "/v1/handles/${URLEncoder.encode(h, "UTF-8")}/card"))
        }.getOrNull() ?: return null
        val s = _state.value
        val me = s.me ?: return null
        val conv = s.conversation(conversationId)
        // The card's operator only counts when the handle has a card; otherwise the agent is ours.
        val operator = previewAgentByHandleStr(r, "operator")?.takeIf { r.card != null } ?: me.id
        // A missing or unrecognised egress keeps the caller's value.
        val e = when (previewAgentByHandleStr(r, "egress")) {
            "own_server" -> Egress.OwnerServer; "third_party" -> Egress.ThirdParty; "local" -> Egress.Local; else -> egress
        }
        val name = previewAgentByHandleStr(r, "name") ?: h
        // True only when the operator is someone else, the chat is known and they are not already
        // in it.
        val addsOperator = operator != me.id && conv != null && operator !in conv.personIds
        // An unknown chat has no policy, so it never blocks.
        val blocked =
            if (conv?.policy?.localOnlyAgents == true && e != Egress.Local) {
                "This chat only allows local agents, and $name ${if (r.card != null) "says it" else "would"} send what it reads off its owner's computer."
            } else null
        // Falls back from a known person's name to the card's operator handle, then to "someone".
        val opName = if (operator == me.id) me.name else s.person(operator)?.name ?: r.operatorHandle ?: "someone"
        return AgentPreview(h, r.inboxId, name, operator, opName, r.card != null, e, addsOperator, blocked)
    }
}
