/*
 * Looks up an agent by handle in a coroutine, then either adds it at once or parks a Pending in
 * one of two Compose-observed slots for the UI to settle. confirming is settled by confirm or
 * cancel, and allowing by allowOthers or keepLocalOnly. allowOthers changes the chat policy and
 * then runs start again. Every outcome, including network failures, reaches the caller only
 * through the Pending's onStatus callback.
 */
package im.moria.app.feature.agents

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.AgentPreview
import im.moria.app.model.Egress
import im.moria.app.model.WorkspaceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Adds an agent to a chat by username. It asks first when the chat only allows local agents and
 * the user owns it, or when adding the agent also brings its owner into the chat.
 */
class AgentAdder(private val core: MoriaCore, private val scope: CoroutineScope) {

  /** An add in progress, carrying everything a later step needs to finish it. */
  class Pending(
    val conversationId: String,
    val chatTitle: String?,
    val preview: AgentPreview,
    val egress: Egress,
    val onStatus: (String) -> Unit,
  )

  /**
   * Set when adding the agent also brings its owner in; the UI should ask while this is non-null.
   */
  var confirming by mutableStateOf<Pending?>(null)
    private set

  /**
   * Set only for owners of a chat that allows only local agents.
   */
  var allowing by mutableStateOf<Pending?>(null)
    private set

  /**
   * Handle of the latest successful preview.
   */
  private var lastHandle: String = ""

  fun start(
    conversationId: String,
    chatTitle: String?,
    handle: String,
    egress: Egress,
    onStatus: (String) -> Unit,
  ) {
    scope.launch {
      val preview =
        try {
          core.previewAgentByHandle(conversationId, handle, egress)
        } catch (t: Throwable) {
          onStatus(offline(t))
          return@launch
        }
      lastHandle = handle

      // A chat that only allows local agents: its owner is offered to allow others instead.
      if (preview != null && preview.onlyLocalAllowed) {
        val conversation = core.state.value.conversation(conversationId)
        // Non-owners fall through to the refusal checks below instead of being offered the policy
        // change.
        if (conversation?.ownedByYou == true) {
          allowing = Pending(conversationId, chatTitle, preview, egress, onStatus)
          return@launch
        }
      }
      val refusal = preview?.blocked
      // A null preview means the directory found no such agent; a blocked reason is shown as
      // given.
      if (preview == null || refusal != null) {
        onStatus(refusal ?: "No agent with that username.")
        return@launch
      }

      val pending = Pending(conversationId, chatTitle, preview, egress, onStatus)
      // Only an add that brings in an operator waits for confirm; any other add goes ahead at
      // once.
      if (preview.addsOperator) confirming = pending else add(pending)
    }
  }

  /** Adds the agent and reports the outcome through the pending add's `onStatus`. */
  private suspend fun add(p: Pending) {
    val where = p.chatTitle ?: "this chat"
    p.onStatus(
      try {
        if (core.addAgentByHandle(p.conversationId, p.preview.handle, p.egress)) {
          val who = "@${p.preview.handle}"
          "Added $who to $where." +
            (if (p.preview.addsOperator) " Its owner, ${p.preview.operatorName}, joined with it."
            else "")
        } else "Couldn't add @${p.preview.handle}."
      } catch (t: Throwable) {
        offline(t)
      }
    )
  }

  fun confirm() {
    val p = confirming ?: return
    // Clearing the slot before launching makes a second tap return early, so one confirmation adds
    // only once.
    confirming = null
    scope.launch { add(p) }
  }

  fun cancel() {
    confirming = null
  }

  /** Lets agents other than local ones into this chat, then retries the add. */
  fun allowOthers() {
    val p = allowing ?: return
    allowing = null
    scope.launch {
      val conversation = core.state.value.conversation(p.conversationId)
      val current = conversation?.policy
      try {
        // Carries over the other two settings from the current policy, or false and true when the
        // chat or its policy is not in state.
        core.setChatPolicy(
          p.conversationId,
          current?.agentsMayAddressAgents ?: false,
          false,
          current?.introduceToNewPeople ?: true,
        )
      } catch (t: Throwable) {
        p.onStatus(offline(t))
        return@launch
      }
      // The add restarts from this pending add's preview, re-asking the directory.
      start(p.conversationId, p.chatTitle, p.preview.handle, p.egress, p.onStatus)
    }
  }

  fun keepLocalOnly() {
    val p = allowing ?: return
    allowing = null
    // Reports the preview's own refusal if it has one.
    p.onStatus(p.preview.blocked ?: "This chat only allows local agents.")
  }

  /**
   * Every caught failure is reported with this prefix.
   */
  private fun offline(t: Throwable) = "Couldn't reach the directory. ${t.plainError()}"
}
