/*
 * Draws task, approval and link cards as Compose composables. TaskCard and ApprovalCard each wrap
 * their content in a bordered Surface, and both hand their links to LinkButtons, which turns them
 * into outlined buttons that open through the platform URI handler. stateColor maps a task state
 * to one colour. TaskCard uses it for the card's icon and meta line and for each child step's
 * marker and status line, so a state reads the same colour everywhere. All data arrives as
 * parameters, and the only ways out are the onClose and onDecide callbacks and the URI handler.
 */
package im.moria.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.moria.app.model.Approval
import im.moria.app.model.ApprovalStatus
import im.moria.app.model.Task
import im.moria.app.model.TaskState
import im.moria.app.model.staleLabel
import im.moria.app.nowMillis
import im.moria.app.protocol.Link
import im.moria.app.protocol.linkHost
import im.moria.app.theme.Q
import im.moria.app.theme.forText

/**
 * Done, Failed and AwaitingApproval get their own colours, and every other state, such as Open or
 * InProgress, falls back to the agent colour. It must be composable because the error colour is
 * read from the current MaterialTheme.
 */
@Composable
private fun stateColor(state: TaskState): Color = when (state) {
    TaskState.Done -> Q.colors.local
    TaskState.Failed -> MaterialTheme.colorScheme.error
    TaskState.AwaitingApproval -> Q.colors.thirdParty
    else -> Q.colors.agent
}

/**
 * Shows one task with optional child steps and an optional cancel action. children decides both
 * whether the note is clipped and whether the step counter and list appear. A null onClose hides
 * Cancel whatever the state.
 */
@Composable
fun TaskCard(
    task: Task,
    assignee: String?,
    modifier: Modifier = Modifier,
    children: List<Task> = emptyList(),
    onClose: (() -> Unit)? = null,
) {
    // Computed once so the icon tint and the meta line share the same state colour.
    val color = stateColor(task.state)
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = Q.colors.card,
        border = BorderStroke(1.dp, Q.colors.line),
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
            Icon(
                Icons.Outlined.TaskAlt, contentDescription = null,
                modifier = Modifier.size(20.dp), tint = color,
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column the width left after the 20dp icon and 10dp gap, so
            // long titles wrap instead of widening the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(task.title, style = MaterialTheme.typography.titleSmall.forText(task.title))
                Spacer(Modifier.height(2.dp))
                // A null assignee drops out of listOfNotNull, so the line is the state label
                // alone; otherwise it reads "<label>, assigned to <name>".
                val meta = listOfNotNull(task.state.label, assignee?.let { "assigned to $it" })
                    .joinToString(", ")
                Text(meta, style = MaterialTheme.typography.labelMedium, color = color)
                // The current time is read on each composition. When staleLabel returns null,
                // neither the spacer nor the stale line is drawn.
                staleLabel(task, nowMillis())?.let { stale ->
                    Spacer(Modifier.height(2.dp))
                    Text(stale, style = MaterialTheme.typography.labelSmall, color = Q.colors.thirdParty)
                }
                if (task.note.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    // The full note for a task without steps; three lines when steps follow.
                    Text(
                        task.note,
                        style = MaterialTheme.typography.bodySmall.forText(task.note),
                        color = Q.colors.inkSoft,
                        maxLines = if (children.isEmpty()) Int.MAX_VALUE else 3,
                    )
                }
                // Links the task points at, each showing its host with the label.
                LinkButtons(task.links)
                // takeIf keeps the callback only for Open, InProgress or AwaitingApproval tasks,
                // so a Done or Failed task never shows Cancel even when onClose is given.
                onClose?.takeIf {
                    task.state in setOf(TaskState.Open, TaskState.InProgress, TaskState.AwaitingApproval)
                }?.let { cancel ->
                    TextButton(onClick = cancel, contentPadding = PaddingValues(0.dp)) {
                        Text("Cancel", style = MaterialTheme.typography.labelLarge,
                            color = Q.colors.thirdParty)
                    }
                }
                if (children.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    // Only Done children count, so Failed steps count as not done. For example, 5
                    // steps with 3 Done and 1 Failed reads "3 of 5 steps done".
                    val done = children.count { it.state == TaskState.Done }
                    Text("$done of ${children.size} steps done",
                        style = MaterialTheme.typography.labelMedium,
                        color = Q.colors.inkSoft)
                    children.forEach { child ->
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.Top) {
                            // An 8dp rounded square in the step's state colour. The 5dp top
                            // padding moves it down beside the first line of the title.
                            Box(
                                modifier = Modifier
                                    .padding(top = 5.dp)
                                    .size(8.dp)
                                    .background(stateColor(child.state), RoundedCornerShape(2.dp)),
                            )
                            Spacer(Modifier.width(8.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(child.title,
                                    style = MaterialTheme.typography.bodyMedium
                                        .forText(child.title))
                                // Progress is only shown for a running step.
                                val progressText = child.progress
                                    ?.takeIf { child.state == TaskState.InProgress }
                                    ?.let { "$it%" }
                                // For an InProgress step with progress 40 this gives "<label> ·
                                // 40%". Any other state shows only its label, even when progress
                                // is set.
                                val parts = listOfNotNull(child.state.label, progressText)
                                    .joinToString(" · ")
                                // The step's note on one line, cut to 120 characters.
                                val trail = if (child.note.isNotBlank()) {
                                    " · " + child.note.replace(Regex("\\s+"), " ").take(120)
                                } else ""
                                // The whitespace collapse in trail means a newline in the note
                                // never breaks the line by itself. maxLines = 2 then bounds the
                                // label plus up to 120 note characters.
                                Text(
                                    parts + trail,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = stateColor(child.state),
                                    maxLines = 2,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows an approval request and, while it is pending, the means to decide it. canDecide chooses
 * between the Approve/Deny pair and a sentence about who may approve. Once the request is approved
 * or denied, the card shows only its status and no controls.
 */
@Composable
fun ApprovalCard(
    approval: Approval,
    agentName: String,
    canDecide: Boolean,
    onDecide: (approve: Boolean) -> Unit,
    modifier: Modifier = Modifier,
    approvers: String? = null,
) {
    val c = Q.colors
    val pending = approval.status == ApprovalStatus.Pending
    // Pending splits on canDecide: a decider sees "needs you" in the needs colour, and anyone else
    // sees "waiting" in soft ink. The when is used as a value, so it must cover every
    // ApprovalStatus.
    val (status, statusColor) = when (approval.status) {
        ApprovalStatus.Pending -> (if (canDecide) "needs you" else "waiting") to
            (if (canDecide) c.needs else c.inkSoft)
        ApprovalStatus.Approved -> "approved" to c.local
        ApprovalStatus.Denied -> "denied" to c.inkSoft
    }
    // Pending approvals get the tinted background and border so they stand apart from settled
    // ones, which use the plain card colours.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = if (pending) c.needsTint else c.card,
        contentColor = MaterialTheme.colorScheme.onSurface,
        border = BorderStroke(1.dp, if (pending) c.needsBorder else c.line),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The action is the headline.
            Row(verticalAlignment = Alignment.Top) {
                // weight(1f) lets the action text wrap and keeps the status text at the row's end.
                Text(
                    approval.action,
                    style = MaterialTheme.typography.titleSmall.copy(fontSize = 15.sp),
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // Status is mono and carries its state in colour.
                Text(
                    status, color = statusColor,
                    style = Q.mono.meta,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
            // The raw content of the action, in mono.
            if (approval.preview.isNotBlank()) {
                // Skipped when blank, so an empty preview adds no extra 10dp gap to the spaced
                // column.
                Text(
                    approval.preview,
                    style = Q.mono.detail.forText(approval.preview),
                    color = c.stripInk,
                )
            }
            // The risk label is lowercased, so a label of "High" would show as "from <agent> ·
            // high".
            Text(
                "from $agentName · ${approval.risk.label.lowercase()}",
                style = Q.mono.meta,
                color = c.inkSoft,
            )
            // Links the action points at.
            LinkButtons(approval.links)
            if (pending) {
                if (canDecide) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Equal-width Approve / Deny pair.
                        PillButton("Approve", onClick = { onDecide(true) },
                            modifier = Modifier.weight(1f))
                        // Both buttons pass a fixed boolean to onDecide, and the card keeps no
                        // decision state of its own. The card changes only when a new approval
                        // status is passed in.
                        PillButton("Deny", onClick = { onDecide(false) }, modifier = Modifier.weight(1f),
                            filled = false)
                    }
                } else {
                    // A null approvers falls back to the generic sentence. Otherwise the given
                    // text is inserted, as in "Only admins can approve this."
                    Text(
                        approvers?.let { "Only $it can approve this." }
                            ?: "Only people with approval rights can approve this.",
                        style = MaterialTheme.typography.bodySmall,
                        color = c.inkSoft,
                    )
                }
            }
        }
    }
}

/** Outside links as buttons: each opens through the URI handler, shows its host,
 *  and gives screen readers the exact destination. Links without a host are skipped. */
@Composable
fun LinkButtons(
    links: List<Link>,
    modifier: Modifier = Modifier,
) {
    // Returning early avoids composing an empty FlowRow with its 8dp top padding.
    if (links.isEmpty()) return
    // Read once per composition; every button's click calls this same handler.
    val open = LocalUriHandler.current
    FlowRow(
        modifier = modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        links.forEach { link ->
            val host = linkHost(link.url) ?: return@forEach
            OutlinedButton(
                onClick = { open.openUri(link.url) },
                modifier = Modifier.semantics {
                    // With no label the host stands in, giving "Open link: example.com, goes to
                    // example.com".
                    contentDescription =
                        "Open link: ${link.label ?: host}, goes to $host"
                },
                shape = MaterialTheme.shapes.small,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            ) {
                Icon(
                    Icons.AutoMirrored.Outlined.OpenInNew,
                    contentDescription = null, // the button's description names it whole
                    modifier = Modifier.size(16.dp),
                )
                Spacer(Modifier.width(6.dp))
                Column {
                    // Falls back to the words "Open link" rather than the host, so the host is not
                    // printed twice in the same button.
                    Text(
                        link.label ?: "Open link",
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // host line shows where the link leads
                    Text(
                        host,
                        style = MaterialTheme.typography.labelSmall,
                        color = Q.colors.inkSoft,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
