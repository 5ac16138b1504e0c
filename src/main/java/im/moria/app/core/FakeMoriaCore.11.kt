/*
 * Keeps an in-memory workspace in a StateFlow and changes it only through copy-based updates, so
 * collectors of state see each change as a new WorkspaceState. Invite creation builds a payload,
 * records its groups in lastInvite, waits briefly, counts the invite and returns a link made from
 * two random strings. Role changes, task updates and conversation deletion each rewrite one entry
 * of the matching list, and person lookup returns a known person or a cached invented one.
 */
package im.moria.app.core

import im.moria.app.model.ConversationKind
import im.moria.app.model.MyProfile
import im.moria.app.model.Person
import im.moria.app.model.Role
import im.moria.app.model.TaskState
import im.moria.app.model.WorkspaceState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.security.SecureRandom
import kotlin.random.Random

// This file shows one part of the FakeMoriaCore class: the in-memory workspace
// operations for tasks, invites, roles, conversation deletion and person lookup.
// Members declared in other parts of the class that this part uses:
//   val EMOJI: List<String>
//   var counter: Int
class FakeMoriaCore : MoriaCore {

    private val _state = MutableStateFlow(WorkspaceState())
    override val state: StateFlow<WorkspaceState> = _state
    private var profile: MyProfile? = null

    private fun setTask(taskId: String, state: TaskState, note: String) {
        // Tasks with other ids pass through unchanged, so an unknown id leaves the list as it was.
        _state.update { st -> st.copy(tasks = st.tasks.map { if (it.id == taskId) it.copy(state = state, note = note) else it }) }
    }

    var lastInvite: List<String> = emptyList(); private set
    override suspend fun createInvite(role: Role, conversationIds: List<String>): String {
        // Every group id in the workspace, handed to invitePayload together with the chosen
        // conversation ids.
        val allGroups = _state.value.conversations.filter { it.kind == ConversationKind.Group }.map { it.id }
        val r = role.name.lowercase()
        val payload = invitePayload(r, conversationIds, allGroups, _state.value.project?.name.orEmpty(), _state.value.project?.emoji.orEmpty())
        // invite.groups: the groups this invite covers.
        lastInvite = ((Json.parseToJsonElement(payload) as JsonObject)["groups"]!! as JsonArray).map { (it as JsonPrimitive).content }
        delay(200)
        // This runs only after the delay, so a call cancelled during the wait leaves
        // invitesCreated unchanged.
        _state.update { it.copy(invitesCreated = it.invitesCreated + 1) }
        // Eight characters drawn with kotlin.random; the secret below is 22 characters drawn with
        // SecureRandom.
        val inviteId = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"[Random.nextInt(57)] }.joinToString("")
        val secureRandom = SecureRandom()
        val secret = (1..22).map { "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"[secureRandom.nextInt(57)] }.joinToString("")
        return "https://invite.example/i/$inviteId#$secret"
    }

    override suspend fun setRole(personId: String, role: Role) {
        // An unknown personId leaves people unchanged.
        _state.update { st -> st.copy(people = st.people.map { if (it.id == personId) it.copy(role = role) else it }) }
    }

    private val found = HashMap<String, Person>()
    companion object {
        fun id(prefix: String) = "${prefix}${++counter}_${Random.nextInt(1000, 9999)}"
        fun emoji4() = EMOJI.shuffled().take(4)
    }
    override suspend fun deleteConversation(conversationId: String, forEveryone: Boolean): String? {
        // A missing conversation returns null, the same result as a successful delete.
        val c = _state.value.conversation(conversationId) ?: return null
        // A non-null string is an error message for the caller; the direct-chat check runs before
        // the ownership check.
        if (forEveryone && c.kind == ConversationKind.Dm) return "A direct chat can't be deleted for everyone. Delete it for yourself instead."
        if (forEveryone && !c.ownedByYou) return "Only the chat's owner can delete it for everyone."
        // Drops the conversation and its messages entry in one update.
        _state.update { st -> st.copy(conversations = st.conversations.filter { it.id != conversationId }, messages = st.messages - conversationId) }
        return null
    }

    override suspend fun findPerson(handle: String): Person? {
        // For example, "  @Alice " becomes "alice".
        val h = handle.trim().removePrefix("@").lowercase()
        if (h.length < 3) return null
        val st = _state.value
        st.people.firstOrNull { it.handle.equals(h, true) }?.let { return it }
        // Agent names and the two reserved names never yield a person.
        if (st.agents.any { it.name.equals(h, true) } || h in setOf("scout", "scribe")) return null
        // Cached per normalized handle, so repeat lookups return the same id; "alice" becomes
        // display name "Alice" with role Member.
        return found.getOrPut(h) { Person(id("p"), h.replaceFirstChar { it.uppercase() }, h, Role.Member) }
    }
}
