/*
 * Implements MoriaCore by sending requests under /v1 and parsing the JSON replies, while keeping a
 * WorkspaceState in _state. Each write posts first and calls sync() only after the post returns,
 * so a request that throws skips the sync. Lookups read _state.value instead of fetching workspace
 * data again.
 */
package im.moria.app.core.host

import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.Person
import im.moria.app.model.Role
import im.moria.app.model.WorkspaceState
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class HostMoriaCore : MoriaCore {
    private val _state = MutableStateFlow(WorkspaceState())

    override suspend fun createInvite(role: Role, conversationIds: List<String>): String {
        val r = json.parseToJsonElement(
            post("/v1/invites", arrayOf("role" to role.name, "conversationIds" to conversationIds))
        ) as JsonObject
        sync()
        // The url is read after sync(); a missing or non-primitive url makes the cast throw.
        return (r["url"] as JsonPrimitive).content
    }

    override suspend fun addPeopleToChat(conversationId: String, personIds: List<String>) {
        post("/v1/conversations/$conversationId/people", arrayOf("personIds" to personIds)); sync()
    }

    override suspend fun findPerson(handle: String): Person? {
        // Normalizes the input, e.g. "  @Alice " becomes "alice"; blank input or a bare "@"
        // returns null.
        val h = handle.trim().removePrefix("@").lowercase()
        if (h.isEmpty()) return null
        // A failed lookup counts as "no such person".
        val r = runCatching {
            json.parseToJsonElement(call("GET", "/v1/handles/${URLEncoder.encode(h, "UTF-8")}/person")) as JsonObject
        }.getOrNull() ?: return null
        val id = (r["inboxId"] as? JsonPrimitive)?.content ?: return null
        val s = _state.value
        // A person already in _state wins; otherwise a Member is built using the handle for both
        // text fields, marked as self when the id matches me.
        return s.person(id) ?: Person(id, h, h, Role.Member, id == s.me?.id)
    }

    override suspend fun setRole(personId: String, role: Role) {
        post("/v1/people/$personId/role", arrayOf("role" to role.name)); sync()
    }

    /**
     * Returns null on success, otherwise the failure converted to text by plainError.
     */
    override suspend fun deleteConversation(conversationId: String, forEveryone: Boolean): String? =
        runCatching {
            post("/v1/conversations/$conversationId/delete", arrayOf("everyone" to forEveryone)); sync()
        }.exceptionOrNull()?.let { plainError(it) }

    override val deleteErasesMessages: Boolean
        get() = false

}
