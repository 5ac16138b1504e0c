/*
 * Keeps a whole workspace in memory and changes it by putting a new copy of the snapshot into one
 * MutableStateFlow, which starts from Seed.workspace. Callers read it through the read-only state.
 * Each membership method checks its input against the current snapshot, then swaps in an updated
 * copy with update, then posts a notice message into the chat through append. addPeopleToChat
 * throws errors, while removeFromChat returns them as text and returns null on success.
 */
package im.moria.app.core

import im.moria.app.model.Agent
import im.moria.app.model.Conversation
import im.moria.app.model.ConversationKind
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.model.Person
import im.moria.app.model.ReplyProgress
import im.moria.app.model.Role
import im.moria.app.model.WorkspaceState
import im.moria.app.nowMillis
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlin.random.Random

class FakeMoriaCore : MoriaCore {

  private val _state = MutableStateFlow(Seed.workspace)
  override val state: StateFlow<WorkspaceState> = _state

  // People known outside the workspace; newcomers added to a chat are resolved from here.
  private val found = HashMap<String, Person>()


  private companion object {
    val EMOJI: List<String> = GeneratedEmojis.LIST
    val REPLIES = listOf(
      "On it — I'll have a draft shortly.",
      "Got it. Pulling the data now and will summarize in a minute.",
      "Draft attached below. Let me know what to refine.",
      "Done. Three options; option two reads best for the audience.",
      "Working on it now. Anything urgent in the meantime?",
    )
    // Shared by every instance through the companion object, so ids keep counting across
    // instances; for example, the third call id("m") gives "m3_" plus a random number from 1000 to
    // 9998.
    var counter = 0
    fun id(prefix: String): String { counter++; return "$prefix${counter}_${Random.nextInt(1000, 9999)}" }
    // Shuffles a copy of the list and keeps the first four, or fewer if the list is shorter.
    fun emoji4(): List<String> = EMOJI.shuffled().take(4)
  }

  override suspend fun addPeopleToChat(conversationId: String, personIds: List<String>) {
    val conv = state.value.conversation(conversationId) ?: error("This chat isn't available any more.")
    if (conv.kind == ConversationKind.Dm) error("People can't be added to a direct chat. Start a group chat instead.")
    // Removes duplicates, current members and the signed-in user; for example, ["a","a","b"] with
    // b already in the chat leaves ["a"], and an empty result means no state change and no notice.
    val newIds = personIds.distinct().filter { it !in conv.personIds && it != state.value.me?.id }
    if (newIds.isEmpty()) return
    _state.update { st ->
      // Only people not yet in the workspace are added, taken from the found directory; unknown ids are dropped.
      val newcomers = newIds.mapNotNull { pid -> if (st.person(pid) == null) found.values.firstOrNull { it.id == pid } else null }
      st.copy(
        people = st.people + newcomers,
        conversations = st.conversations.map { if (it.id == conversationId) it.copy(personIds = it.personIds + newIds) else it },
      )
    }
    // Names are read after the update, so newcomers taken from found show their names, while ids
    // that match no one show as "Someone".
    val names = newIds.joinToString(", ") { state.value.person(it)?.name ?: "Someone" }
    append(
      Message(
        id = id("m"),
        conversationId = conversationId,
        senderId = null,
        body = MessageBody.Notice("${state.value.me?.name ?: "You"} added $names"),
        createdAt = nowMillis(),
      ),
    )
  }

  /**
   * Removes the person from the workspace and from every chat, and also drops any agents they
   * operate; it always returns null.
   */
  override suspend fun removePerson(personId: String): String? {
    _state.update { st ->
      st.copy(
        people = st.people.filterNot { it.id == personId },
        conversations = st.conversations.map { c ->
          c.copy(
            personIds = c.personIds - personId,
            agentIds = c.agentIds.filterNot { st.agent(it)?.operatorId == personId },
          )
        },
      )
    }
    return null
  }

  override suspend fun removeFromChat(conversationId: String, memberId: String): String? {
    val st = state.value
    val c = st.conversation(conversationId) ?: return "This chat isn't available any more."
    // Checks the signed-in user's workspace role, so any owner or admin can remove members from
    // any chat.
    if (!(st.me?.role == Role.Owner || st.me?.role == Role.Admin)) {
      return "Only this chat's owner and admins can remove people and agents."
    }
    // Looks for an agent name first, then a person name.
    val name = st.agent(memberId)?.name ?: st.person(memberId)?.name ?: "Someone"
    // If it's an operator, also drop their agents that are in this chat.
    val theirs = if (c.agentIds.contains(memberId)) emptyList() else c.agentIds.filter { st.agent(it)?.operatorId == memberId }
    _state.update { s ->
      s.copy(
        conversations = s.conversations.map {
          if (it.id == conversationId) it.copy(
            personIds = it.personIds - memberId,
            agentIds = (it.agentIds - memberId) - theirs.toSet(),
          ) else it
        },
      )
    }
    // The notice is added after the membership change, so it appears once the member is gone.
    append(notice(conversationId, "$name was removed."))
    return null
  }

  // ---- state helpers ----

  private fun append(m: Message) = _state.update { st ->
    val list = st.messages[m.conversationId].orEmpty() + m
    // A conversation with no messages yet gets a new list holding just this message.
    st.copy(messages = st.messages + (m.conversationId to list))
  }

  /**
   * A null sender marks the message as a system notice; the time defaults to now.
   */
  private fun notice(conversationId: String, text: String, at: Long = nowMillis()) = Message(
    id = id("m"),
    conversationId = conversationId,
    senderId = null,
    body = MessageBody.Notice(text),
    createdAt = at,
  )

  private fun slug(s: String) =
    s.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(28).ifEmpty { "task" }

  /** Publishes or clears an agent's reply progress in a conversation. */
  private fun respondStage(cid: String, agent: Agent, p: ReplyProgress?) = _state.update { s ->
    val map = s.progress[cid].orEmpty()
    // A null progress removes this agent's entry, but an empty inner map stays in progress.
    s.copy(progress = s.progress + (cid to (if (p == null) map - agent.id else map + (agent.id to p))))
  }
}
