/*
 * Implements the core's workspace calls by posting named values to versioned paths and then
 * calling sync, so the shared state catches up with the change. The setters catch any Throwable
 * and return plainError's text, or null on success. openDm and createConversation let failures
 * propagate and return the "id" field of the parsed reply. agentPhotoSetting reads only the cached
 * state. Plain messages and quick answers both go through draft.
 */
package im.moria.app.core.host

import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.AgentPhotoSetting
import im.moria.app.model.DmFrom
import im.moria.app.model.QuickAnswer
import im.moria.app.model.WorkspaceState
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class HostMoriaCore : MoriaCore {

    /**
     * Starts as a default WorkspaceState; agentPhotoSetting reads agents and the current person
     * from its value.
     */
    private val _state = MutableStateFlow(WorkspaceState())

    /** Set an agent's people-DM policy, then refresh the state. Returns an error text, or null on success. */
    override suspend fun setDmSetting(agentId: String, dm: DmFrom) =
        try {
            post("/v1/agents/$agentId/dm", arrayOf("dm" to dm.wire))
            // Runs only if post returned, so a failed post skips the refresh and goes straight to
            // the catch.
            sync()
            null
        } catch (error: Throwable) {
            plainError(error)
        }

    /** The photo may be set only for an agent with a DM setting whose operator is the current person. */
    override suspend fun agentPhotoSetting(agentId: String): AgentPhotoSetting? {
        val agent = _state.value.agent(agentId)
        // A missing agent gives a null dmFrom, so the result is false, and && keeps operatorId
        // from being read on null.
        return AgentPhotoSetting(agent?.dmFrom != null && agent.operatorId == _state.value.me?.id)
    }

    override suspend fun setAgentPhoto(agentId: String, jpeg: ByteArray?) =
        try {
            post(
                "/v1/agents/$agentId/photo",
                arrayOf("photo" to jpeg?.let { Base64.getEncoder().encodeToString(it) }),
            )
            sync()
            null
        } catch (error: Throwable) {
            plainError(error)
        }

    override suspend fun openDm(id: String): String? {
        // A reply that is not a JSON object fails the cast and throws to the caller, since nothing
        // here catches it.
        val result = json.parseToJsonElement(post("/v1/dms", arrayOf("peerId" to id))) as JsonObject
        sync()
        return (result["id"] as JsonPrimitive).content
    }

    override suspend fun createConversation(
        title: String,
        agentIds: List<String>,
        personIds: List<String>,
    ): String? {
        val result = json.parseToJsonElement(
            post("/v1/conversations", arrayOf("title" to title, "agentIds" to agentIds, "personIds" to personIds)),
        ) as JsonObject
        sync()
        // The id is read after sync, so a missing or non-primitive "id" throws only once the
        // refresh has run.
        return (result["id"] as JsonPrimitive).content
    }

    override suspend fun sendMessage(
        conversationId: String,
        text: String,
        inReplyTo: String?,
        thread: String?,
    ) {
        // A null choice is what separates a typed message from an answered option.
        draft(conversationId, text, inReplyTo, thread = thread, choice = null)
    }

    override suspend fun answerOption(conversationId: String, messageId: String, option: QuickAnswer) {
        // The option's label becomes the message text; its id goes along as the choice.
        draft(conversationId, text = option.label, inReplyTo = messageId, thread = null, choice = option.id)
    }

}
