/*
 * The Tasks tab: approvals waiting for a decision, the tasks agents have in progress (with their
 * steps), and the finished ones.
 */
package im.moria.app.feature.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.model.ApprovalStatus
import im.moria.app.model.TaskState
import im.moria.app.rememberWorkspace
import im.moria.app.ui.ApprovalCard
import im.moria.app.ui.TaskCard
import kotlinx.coroutines.launch

/**
 * Everything is derived from one workspace snapshot per composition, in three sections. Pending
 * approvals and finished tasks appear only when they have entries. The in-progress section always
 * appears. Decisions and task closing run on the core in this composable's coroutine scope.
 */
@Composable
fun TasksTab() {
    val core = LocalCore.current
    val ws = rememberWorkspace()
    val scope = rememberCoroutineScope()
    val s = ws.value
    val pending = s.approvals.filter { it.status == ApprovalStatus.Pending }
    // Steps are listed inside their parent's card, so only top-level tasks get a card of their own.
    val top = s.tasks.filter { it.parentId == null }
    // A top-level task counts as running when it is Open, InProgress or AwaitingApproval; every
    // other state makes it finished.
    val running = top.filter { it.state in setOf(TaskState.Open, TaskState.InProgress, TaskState.AwaitingApproval) }
    // Subtracting the running set keeps the order of top, so top [A, B, C] with B running gives
    // finished [A, C].
    val finished = top - running.toSet()

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (pending.isNotEmpty()) {
            item(content = TasksTabItems.waitingHeader)
            items(pending, key = { it.id }) { a ->
                // An agent's operator decides what it may do.
                val agent = s.agent(a.agentId)
                // canDecide needs a known agent whose operator is me. For an unknown agent id, the
                // name falls back to s.nameOf and approvers is null.
                ApprovalCard(
                    approval = a,
                    agentName = agent?.name ?: s.nameOf(a.agentId),
                    canDecide = agent != null && agent.operatorId == s.me?.id,
                    onDecide = { ok -> scope.launch { core.decideApproval(a.id, ok) } },
                    approvers = agent?.let { s.ownerName(it) },
                )
            }
        }
        item(content = TasksTabItems.inProgressHeader)
        // The header above is always emitted, so an empty running list shows the empty-state item
        // beneath it.
        if (running.isEmpty()) {
            item(content = TasksTabItems.nothingInProgress)
        } else {
            // Children are taken from all tasks by parentId, and only running cards get onClose.
            items(running, key = { it.id }) { t ->
                TaskCard(
                    t,
                    t.assigneeId?.let { s.nameOf(it) },
                    children = s.tasks.filter { it.parentId == t.id },
                    onClose = { scope.launch { core.closeTask(t.id) } },
                )
            }
        }
        if (finished.isNotEmpty()) {
            item(content = TasksTabItems.finishedHeader)
            items(finished, key = { it.id }) { t ->
                TaskCard(t, t.assigneeId?.let { s.nameOf(it) }, children = s.tasks.filter { it.parentId == t.id })
            }
        }
    }
}
