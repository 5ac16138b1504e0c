/*
 * Holds a fake workspace in a MutableStateFlow and implements MoriaCore by replacing that state
 * with edited copies through update, which observers see through the read-only state. Most changes
 * also append a system notice to the affected chat's message list. setGroupInstructions checks
 * permissions, length and version against a snapshot before it commits. decideApproval changes
 * state at once and then runs a timed follow-up on the injected scope, so that scope must stay
 * active for the follow-up to finish.
 */
package im.moria.app.core

import im.moria.app.model.AgentBudget
import im.moria.app.model.AgentState
import im.moria.app.model.ApprovalStatus
import im.moria.app.model.Egress
import im.moria.app.model.GroupInstructionsView
import im.moria.app.model.TaskState
import im.moria.app.model.WorkspaceState
import im.moria.app.nowMillis
import im.moria.app.protocol.InstructionSection
import im.moria.app.protocol.instructionsLength
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// In-memory MoriaCore that fakes a workspace.
class FakeMoriaCore(private val scope: CoroutineScope) : MoriaCore {
  private val _state = MutableStateFlow(seed())
  override val state: StateFlow<WorkspaceState> = _state.asStateFlow()
  /**
   * Keyed by conversation id; setGroupInstructions puts each committed version at the front of the
   * list.
   */
  private val instructionVersions = HashMap<String, List<GroupInstructionsView>>()

  /**
   * Returns null when the change is committed, or otherwise a message that can be shown to the
   * user; the checks stop at the first failure.
   */
  override suspend fun setGroupInstructions(
      conversationId: String,
      text: String,
      sections: Map<String, InstructionSection>,
      baseVersion: Int?,
  ): String? {
    delay(150)
    // The checks below use this one snapshot, while the commit applies its change to whatever
    // state is current at that moment.
    val s = _state.value
    val me = s.me ?: return "Not signed in."
    val c = s.conversation(conversationId) ?: return "This chat isn't available any more."
    if (!c.youAreAdmin) return "Only this chat's owner and admins can change its instructions."
    // Blank sections are dropped, but the length check gets the untrimmed text and kept sections,
    // so surrounding whitespace counts toward the limit even though the stored text is trimmed.
    val kept = sections.filterValues { section -> section.text.isNotBlank() }
    val cleaned = kept.mapValues { (_, section) -> section.copy(text = section.text.trim()) }
    if (instructionsLength(text, kept) > 2000) {
      return "That's more than 2,000 characters."
    }
    // A chat with no instructions counts as version 0, and a null baseVersion matches only that.
    // If current is 3, base 2 is rejected and base 3 commits version 4.
    val current = c.instructions?.version ?: 0
    if ((baseVersion ?: 0) != current) {
      return "Someone changed the instructions meanwhile. Look at the new version and try again."
    }
    val updated =
        GroupInstructionsView(
            version = current + 1,
            text = text.trim(),
            sections = cleaned,
            updatedByUserId = me.id,
            updatedAtMs = nowMillis(),
            updatedByDeviceId = id("gi"),
        )
    // Every version of a chat's instructions, newest first.
    instructionVersions[conversationId] = listOf(updated) + (instructionVersions[conversationId] ?: emptyList())
    // Swaps in the new instructions on the matching chat and posts a notice that says cleared or
    // updated, based on the new view's cleared flag.
    _state.update {
      it.copy(
          conversations = it.conversations.map { x -> if (x.id == conversationId) x.copy(instructions = updated) else x },
          messages =
              it.messages +
                  (conversationId to
                      (it.messages[conversationId] ?: emptyList()) +
                          notice(
                              conversationId,
                              "${me.name} ${if (updated.cleared) "cleared" else "updated"} the group instructions (v${updated.version})",
                          )),
      )
    }
    return null // committed
  }

  override suspend fun setAgentBudget(conversationId: String, agentId: String, budget: AgentBudget?) {
    _state.update { s ->
      s.copy(
          conversations =
              s.conversations.map { c ->
                if (c.id == conversationId) {
                  // A null budget removes the agent's entry, and any other budget adds or replaces
                  // it.
                  c.copy(budgets = if (budget == null) c.budgets - agentId else c.budgets + (agentId to budget))
                } else c
              },
      )
    }
  }

  /**
   * ThirdParty keeps any existing vendor or fills in a default one; every other egress clears the
   * vendor.
   */
  override suspend fun setAgentEgress(agentId: String, egress: Egress) {
    _state.update { s ->
      s.copy(
          agents =
              s.agents.map { a ->
                if (a.id == agentId) a.copy(egress = egress, egressVendor = if (egress == Egress.ThirdParty) (a.egressVendor ?: "an AI company") else null) else a
              },
      )
    }
  }

  override suspend fun addAgentToChat(conversationId: String, agentId: String) {
    val s0 = _state.value
    // An unknown agent leaves the state unchanged.
    val agent = s0.agent(agentId) ?: return
    // The agent id is added only once, but the join notice is appended on every call.
    _state.update { s ->
      s.copy(
          conversations = s.conversations.map { c -> if (c.id == conversationId && agentId !in c.agentIds) c.copy(agentIds = c.agentIds + agentId) else c },
          messages =
              s.messages +
                  (conversationId to (s.messages[conversationId] ?: emptyList()) + notice(conversationId, "${agent.name} joined. It's an agent operated by ${s.nameOf(agent.operatorId)}.")),
      )
    }
  }

  override suspend fun markRead(conversationId: String) {
    _state.update { s ->
      s.copy(conversations = s.conversations.map { c -> if (c.id == conversationId) c.copy(unread = 0) else c })
    }
  }

  /**
   * Marks the task Cancelled and always reports success.
   */
  override suspend fun closeTask(taskId: String): String? {
    setTask(taskId, TaskState.Cancelled, "Closed by the person who asked for it")
    return null
  }

  /**
   * For an unknown approval id, nothing changes. Timeline after a decision: the agent goes Idle at
   * once, becomes Working with a note at 900 ms, and goes Idle again at 4900 ms, all after this
   * call returns.
   */
  override suspend fun decideApproval(approvalId: String, approve: Boolean) {
    val s0 = _state.value
    val a = s0.approval(approvalId) ?: return
    _state.update { s ->
      s.copy(
          approvals = s.approvals.map { x -> if (x.id == approvalId) x.copy(status = if (approve) ApprovalStatus.Approved else ApprovalStatus.Denied) else x },
      )
    }
    // An approval with no task skips this step; approving finishes the task, and denying fails it.
    a.taskId?.let { setTask(it, if (approve) TaskState.Done else TaskState.Failed, if (approve) "Pushed after approval" else "Push was denied") }
    updateAgent(a.agentId) { it.copy(state = AgentState.Idle) }
    scope.launch {
      delay(900)
      updateAgent(a.agentId) { it.copy(state = AgentState.Working) }
      val note =
          if (approve) notice(a.conversationId, "🚀 Pushed ${a.pushRef ?: "the branch"}. CI started.")
          else notice(a.conversationId, "Okay, I won't push it.")
      _state.update { s -> s.copy(messages = s.messages + (a.conversationId to (s.messages[a.conversationId] ?: emptyList()) + note)) }
      if (approve) complete(a.agentId, a.conversationId, a.taskId)
      delay(4000)
      updateAgent(a.agentId) { it.copy(state = AgentState.Idle) }
    }
  }

  companion object {
    /**
     * Each call increments the shared counter and adds a random suffix from 1000 to 9998, for
     * example gi7_4821.
     */
    fun id(prefix: String): String = "$prefix${++counter}_${Random.nextInt(1000, 9999)}"

    /**
     * Returns up to four entries taken from different positions of a shuffled copy of EMOJI.
     */
    fun emoji4() = EMOJI.shuffled().take(4)
  }
}
