/*
 * Simulates an agent workspace by rewriting one shared WorkspaceState held in a state flow that
 * observers collect. A mention runs through respond as a timed sequence: the agent thinks and
 * shows typing, then either declines, sends a chat reply, or opens a task. Each step posts
 * messages and updates agent, task or approval records through small helpers. The companion lists
 * REPLIES and EMOJI must be assigned before any reply or emoji pick reads them.
 */
package im.moria.app.core

import im.moria.app.model.Agent
import im.moria.app.model.AgentState
import im.moria.app.model.Approval
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.model.ReplyProgress
import im.moria.app.model.Risk
import im.moria.app.model.Task
import im.moria.app.model.TaskState
import im.moria.app.model.WorkspaceState
import im.moria.app.nowMillis
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class FakeMoriaCore : MoriaCore {
    private val _state: MutableStateFlow<WorkspaceState> = MutableStateFlow(WorkspaceState())
    override val state: StateFlow<WorkspaceState> = _state

    companion object {
        lateinit var REPLIES: List<String>

        var counter = 0

        fun id(prefix: String): String {
            // Each call increments the shared counter and adds a random suffix from 1000 to 9998.
            // For example, the third call id("m") yields something like "m3_4821".
            counter++
            return prefix + counter + "_" + Random.nextInt(1000, 9999)
        }

        lateinit var EMOJI: List<String>
        /**
         * Returns four randomly chosen entries, or every entry when EMOJI holds fewer than four.
         */
        fun emoji4(): List<String> = EMOJI.shuffled().take(4)
    }

    private suspend fun respond(agent: Agent, cid: String, text: String, allowed: Boolean, from: String, thread: String? = null) {
        updateAgent(agent.id) { it.copy(state = AgentState.Thinking) }
        // The agent's id is added to the typing list for this conversation and removed again after
        // the simulated thinking time.
        _state.update { s -> s.copy(typing = s.typing + (cid to ((s.typing[cid] ?: emptyList()) + agent.id))) }
        respondStage(cid, agent, ReplyProgress("received"))
        delay(500)
        respondStage(cid, agent, ReplyProgress("working", startedAtMs = nowMillis()))
        delay(1100)
        // List minus removes only the first matching id, so overlapping replies by the same agent
        // in one conversation each clear one entry.
        _state.update { s -> s.copy(typing = s.typing + (cid to ((s.typing[cid] ?: emptyList()) - agent.id))) }
        respondStage(cid, agent, null)

        // A sender who isn't allowed gets a fixed refusal and the agent returns to Idle, with no
        // task created.
        if (!allowed) {
            append(Message(id("m"), cid, agent.id, MessageBody.Text("I can only take instructions from my operator here. I've noted your message for them."),
                nowMillis(), subject = "Mentioned by $from", threadId = thread))
            updateAgent(agent.id) { it.copy(state = AgentState.Idle) }
            return
        }

        // This is a case-insensitive substring test, so "prefix" counts as a work request because
        // it contains "fix".
        val wantsWork = listOf("fix", "implement", "build", "change", "task").any { text.contains(it, true) }
        if (!wantsWork) {
            append(Message(id("m"), cid, agent.id,
                MessageBody.Text(if (thread != null) "Here are the details, kept in this thread." else REPLIES.random()),
                nowMillis(), subject = "Mentioned by $from", threadId = thread))
            updateAgent(agent.id) { it.copy(state = AgentState.Idle) }
            return
        }

        // Work request: open a task, then either finish it or ask for approval to push.
        val title = text.replace(Regex("@\\w+"), "").trim()
            .let { it.replaceFirstChar { c -> c.uppercase() } }.take(60)
        // "@bob fix login" loses the mention, is trimmed and capitalised to "Fix login", then is
        // cut to 60 characters. An empty result becomes "New task".
        val task = Task(id("t"), cid, title.ifEmpty { "New task" }, agent.id, TaskState.InProgress,
            progress = "Working in a separate worktree", progressPct = 10, lastUpdateMs = nowMillis())
        _state.update { it.copy(tasks = it.tasks + task) }

        // Unlike the earlier replies, these messages carry no threadId.
        append(Message(id("m"), cid, agent.id,
            MessageBody.Text("Got it. I'll work on this in a separate branch and ask before pushing anything."),
            nowMillis(), subject = "Mentioned by $from"))
        append(Message(id("m"), cid, agent.id, MessageBody.TaskRef(task.id), nowMillis()))
        updateAgent(agent.id) { it.copy(state = AgentState.Working) }

        delay(4000)

        // Agents with no side effects finish straight away at a cost of 0.2. All others raise a
        // medium-risk push approval, wait in AwaitingApproval, and add 0.6 to the day's spend.
        if (agent.sideEffects.isEmpty()) {
            setTask(task.id, TaskState.Done, "Finished. Summary posted in chat.")
            append(Message(id("m"), cid, agent.id,
                MessageBody.Text("Done. I only read and ran checks, nothing was changed outside my sandbox."),
                nowMillis()))
            updateAgent(agent.id) { it.copy(state = AgentState.Idle, spentTodayUsd = it.spentTodayUsd + 0.2) }
        } else {
            val approval = Approval(id("ap"), cid, agent.id, task.id,
                "Push branch agent/${slug(title)}", "2 files changed, +18 −3\nAll tests pass locally", Risk.Medium)
            _state.update { it.copy(approvals = it.approvals + approval) }
            setTask(task.id, TaskState.AwaitingApproval, "Tests pass. Waiting for approval to push.")
            append(Message(id("m"), cid, agent.id, MessageBody.ApprovalRef(approval.id), nowMillis()))
            updateAgent(agent.id) { it.copy(state = AgentState.AwaitingApproval, spentTodayUsd = it.spentTodayUsd + 0.6) }
        }
    }
}
