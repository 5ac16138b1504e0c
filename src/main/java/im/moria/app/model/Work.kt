/*
 * The work agents do: tasks with their state and progress, and the approvals they ask for before
 * doing anything that changes things.
 */
package im.moria.app.model

import im.moria.app.protocol.Link

data class Task(
    val id: String,
    val conversationId: String,
    val title: String,
    val assigneeId: String?,
    val state: TaskState,
    val note: String = "",
    /** Percent done, when the agent says. */
    val progress: Int? = null,
    val startedAt: Long? = null,
    val updatedAt: Long? = null,
    /** The task this one is a step of. */
    val parentId: String? = null,
    val links: List<Link> = emptyList(),
    val creatorId: String? = null,
)

enum class TaskState(val label: String) {
    Open("Open"),
    InProgress("In progress"),
    AwaitingApproval("Waiting for approval"),
    Done("Done"),
    Failed("Failed"),
    Cancelled("Cancelled"),
}

data class Approval(
    val id: String,
    val conversationId: String,
    val agentId: String,
    val taskId: String?,
    /** What the agent wants to do. */
    val action: String,
    val preview: String,
    val risk: Risk,
    val status: ApprovalStatus = ApprovalStatus.Pending,
    val links: List<Link> = emptyList(),
    /** The branch or ref a push approval pushes. */
    val pushRef: String? = null,
)

enum class ApprovalStatus { Pending, Approved, Denied }

enum class Risk(val label: String) { Low("Low risk"), Medium("Medium risk"), High("High risk") }

/** "No update for …" for an unfinished task whose last update is over 30 minutes old, else null. */
fun staleLabel(task: Task, now: Long): String? {
    if (task.state != TaskState.InProgress && task.state != TaskState.Open) return null
    val last = task.updatedAt ?: task.startedAt ?: return null
    val minutes = (now - last) / 60_000
    return when {
        minutes < 30 -> null
        minutes < 120 -> "No update for $minutes min"
        else -> "No update for ${minutes / 60} h"
    }
}
