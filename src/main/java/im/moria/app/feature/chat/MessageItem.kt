/*
 * One message of the chat list: the sender line and time (left out when grouped with the
 * previous message), the quoted message, the body by type, quick answers, failed-delivery
 * actions, the thread's reply count and the reactions row. A right-click opens the message menu
 * (a reaction bar above the message and an action card below it); a swipe to the right replies.
 * Long-pressing a reaction chip lists who reacted; "+" opens the emoji picker.
 */
package im.moria.app.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.roundToIntRect
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

import im.moria.app.LocalCore
import im.moria.app.PickedFile
import im.moria.app.formatTime
import im.moria.app.isTouchFirst
import im.moria.app.model.Delivery
import im.moria.app.model.Egress
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.model.PrincipalKind
import im.moria.app.model.QuickAnswer
import im.moria.app.model.WorkspaceState
import im.moria.app.rememberAttachPickers
import im.moria.app.rememberHaptic
import im.moria.app.theme.Q
import im.moria.app.ui.ApprovalCard
import im.moria.app.ui.Avatar
import im.moria.app.ui.SenderLine
import im.moria.app.ui.TaskCard
import im.moria.app.ui.egressText

import kotlin.math.roundToInt

import kotlinx.coroutines.launch

/** The emoji offered on the message menu's reaction bar. */
private val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "🎉", "👀", "🙏")

/**
 * Draws one message from per-message state keyed by the message id, so a reused list slot starts
 * with a closed menu, a closed picker and no swipe. The swipe offset is an Animatable that the
 * drag updates. A right-click opens the menu. The bubble records its window bounds in `anchor`,
 * and the menu is placed around them. Both the menu and the picker send reactions through
 * reactToMessage.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
fun MessageItem(
    message: Message,
    groupedWithPrevious: Boolean,
    workspaceState: WorkspaceState,
    onPickFile: (Message, PickedFile) -> Unit,
    onAnswer: (QuickAnswer) -> Unit,
    replyCount: Int,
    onOpenThread: (() -> Unit)?,
    onReply: () -> Unit,
    onRetry: () -> Unit,
    onDelete: () -> Unit,
    onJumpToReply: (String) -> Unit,
) {
    val m = message
    val ws = workspaceState
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val body = m.body
    // A notice returns before any avatar, bubble, swipe, menu or reactions are built. The Notice
    // branch further down exists only so that `when` covers every case.
    if (body is MessageBody.Notice) {
        Text(
            body.text,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp),
            color = Q.colors.inkSoft,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }
    // `mine` needs a non-null sender. If both `senderId` and `me` are null, `null == null` would
    // be true, so the null check keeps such a message on the left side.
    val meId = ws.me?.id
    val mine = m.senderId != null && m.senderId == meId
    val agent = ws.agent(m.senderId)
    // Keyed by `m.id` rather than by position, so state never carries over from one message to
    // another when the list recycles a slot.
    val menu = remember(m.id) { mutableStateOf(false) }
    val picker = remember(m.id) { mutableStateOf(false) }
    val anchor = remember(m.id) { mutableStateOf(IntRect.Zero) }
    val swipe = remember(m.id) { Animatable(0f) }
    // The threshold is 64 dp in pixels. At a density of 2.0 that is 128 px.
    val threshold = with(LocalDensity.current) { 64.dp.toPx() }
    val haptic = rememberHaptic()
    // The emoji the current user already sent on this message. Callers pass `emoji !in
    // mineReactions` as the last argument, so tapping an emoji you already sent takes it back and
    // any other emoji adds it.
    val mineReactions = m.reactions.sentBy(meId)

    Row(
        Modifier
            .fillMaxWidth()
            .offset { IntOffset(swipe.value.roundToInt(), 0) }
            .draggable(
                rememberDraggableState { dx ->
                    scope.launch {
                        // The haptic fires only on the drag step that takes the offset from below
                        // the threshold to at or above it. With a threshold of 128, a step from
                        // 120 to 130 buzzes, and a later step from 130 to 140 does not.
                        val before = swipe.value
                        dragSwipe(swipe, dx, threshold)
                        if (before < threshold && swipe.value >= threshold) haptic()
                    }
                },
                Orientation.Horizontal,
                onDragStopped = {
                    // Only a delivered message can be replied to.
                    if (m.delivery == Delivery.Sent) settleSwipe(swipe, threshold, onReply) else resetSwipe(swipe)
                },
            )
            .pointerInput(m.id) { awaitPointerEventScope { watchSecondaryPress(menu) } }
            // The message's menu stands in for the text's own, so the text never sees a right-click.
            .pointerInput(Unit) {
                // Keyed on `Unit`, so this loop is set up once and never restarts. It reads
                // nothing from the message.
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass reaches this handler before any descendant handles the
                        // event in its Main pass. Consuming here means the selectable text and
                        // other children see the secondary-button changes already consumed.
                        val e = awaitPointerEvent(PointerEventPass.Initial)
                        if (e.buttons.isSecondaryPressed) e.changes.forEach { it.consume() }
                    }
                }
            }
            .padding(start = 12.dp, end = 12.dp, top = if (groupedWithPrevious) 2.dp else 10.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        // Only others' messages get the avatar column. A grouped message gets a blank spacer
        // instead, so its bubble stays indented under the sender's first message.
        if (!mine) {
            if (groupedWithPrevious) {
                Spacer(Modifier.width(40.dp))
            } else {
                Avatar(
                    ws.nameOf(m.senderId),
                    if (agent != null) PrincipalKind.Agent else PrincipalKind.Human,
                    32.dp, agent?.egress, id = m.senderId,
                )
            }
            Spacer(Modifier.width(6.dp))
        }
        Column(
            Modifier.widthIn(max = 560.dp),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            // Only others' ungrouped messages get a sender line. Your own messages show their time
            // in the delivery line under the bubble.
            if (!groupedWithPrevious && !mine) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SenderLine(
                        ws.nameOf(m.senderId),
                        if (agent != null) PrincipalKind.Agent else PrincipalKind.Human,
                        agent?.let { ws.ownerName(it) },
                        m.trigger,
                        agent?.takeIf { it.egress != Egress.Local }?.let { egressText(it.egress, it.egressVendor, compact = true) },
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(formatTime(m.at), color = Q.colors.inkSoft, style = MaterialTheme.typography.labelSmall)
                }
            }
            // The quoted message is looked up only among the loaded messages of the same
            // conversation. If it isn't there, the strip shows placeholders but still passes the
            // id to `onJumpToReply`.
            m.inReplyTo?.let { id ->
                val quoted = ws.messages[m.conversationId].orEmpty().firstOrNull { it.id == id }
                // `IntrinsicSize.Min` height lets the 3 dp bar's `fillMaxHeight` match the text
                // column's height. Without it, the bar would take the whole height the parent
                // allows.
                Row(
                    Modifier
                        .padding(top = 4.dp)
                        .height(IntrinsicSize.Min)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onJumpToReply(id) }
                        .semantics { contentDescription = "Quoted message" },
                ) {
                    Box(Modifier.width(3.dp).fillMaxHeight().background(MaterialTheme.colorScheme.primary))
                    Column(Modifier.padding(horizontal = 8.dp, vertical = 2.dp)) {
                        Text(
                            quoted?.let { ws.nameOf(it.senderId) } ?: "Earlier message",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(
                            quoted?.let { previewText(it) } ?: "Not loaded",
                            color = Q.colors.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // The rounded bounds are written on every layout pass, so the menu opens at wherever
            // the bubble currently is, including any swipe offset. They are window coordinates,
            // which match the window-sized popup.
            Surface(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .onGloballyPositioned { anchor.value = it.boundsInWindow().roundToIntRect() },
                shape = RoundedCornerShape(14.dp),
                color = if (mine) MaterialTheme.colorScheme.primaryContainer else Q.colors.card,
            ) {
                Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    // Text is selectable only on pointer-first devices. On touch-first devices, a
                    // long press is left to the message's other gestures.
                    when (body) {
                        is MessageBody.Text -> RichText(body.text, selectable = !isTouchFirst)
                        is MessageBody.File -> FileBody(m, body)
                        is MessageBody.TaskRef -> {
                            // Subtasks are the tasks whose `parentId` is this task's id. An
                            // unknown task id shows a plain "Task" label.
                            val task = ws.tasks.firstOrNull { it.id == body.taskId }
                            if (task == null) {
                                Text("Task", color = Q.colors.inkSoft)
                            } else {
                                TaskCard(
                                    task,
                                    assignee = task.assigneeId?.let { ws.nameOf(it) },
                                    children = ws.tasks.filter { it.parentId == task.id },
                                    onClose = { scope.launch { closeSelectedTask(core, task) } },
                                )
                            }
                        }
                        is MessageBody.ApprovalRef -> {
                            val approval = ws.approvals.firstOrNull { it.id == body.approvalId }
                            if (approval == null) {
                                Text("Approval", color = Q.colors.inkSoft)
                            } else {
                                // `who` is null when the approval's agent isn't among the
                                // workspace agents. The name then falls back to `nameOf`, and no
                                // owner name is passed as approvers.
                                val who = ws.agent(approval.agentId)
                                ApprovalCard(
                                    approval,
                                    agentName = who?.name ?: ws.nameOf(approval.agentId),
                                    canDecide = canDecideApproval(ws, who),
                                    onDecide = { ok -> scope.launch { decideMessageApproval(core, approval.id, ok) } },
                                    approvers = who?.let { ws.ownerName(it) },
                                )
                            }
                        }
                        is MessageBody.Notice -> Unit
                    }
                }
            }
            // The first matching reply decides the choice. Once one exists, every button is
            // disabled, and only the option whose id equals that choice gets a check mark.
            if (m.options.isNotEmpty()) {
                // The answer is posted as a reply carrying the option's id.
                val chosen = ws.messages[m.conversationId].orEmpty()
                    .firstOrNull { it.inReplyTo == m.id && it.choice != null }?.choice
                FlowRow(
                    Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    for (o in m.options) {
                        // With options `a` "Yes" and `b` "No", and a reply carrying choice `b`,
                        // the buttons read "Yes" and "✓ No", both disabled.
                        val label = if (o.id == chosen) "✓ ${o.label}" else o.label
                        // `recommended` is nullable, so `== true` treats null as not recommended
                        // and gives it the outlined style.
                        if (o.recommended == true) {
                            Button(onClick = { onAnswer(o) }, enabled = chosen == null) { Text(label) }
                        } else {
                            OutlinedButton(onClick = { onAnswer(o) }, enabled = chosen == null) { Text(label) }
                        }
                    }
                }
            }
            if (mine) {
                // This covers all three delivery states, so every own message shows its time
                // followed by one state word.
                val state = when (m.delivery) {
                    Delivery.Sending -> "Sending…"
                    Delivery.Sent -> "Sent"
                    Delivery.Failed -> "Not sent"
                }
                Text(
                    "${formatTime(m.at)} · $state",
                    modifier = Modifier.padding(top = 2.dp),
                    color = if (m.delivery == Delivery.Failed) MaterialTheme.colorScheme.error else Q.colors.inkSoft,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The Retry and Delete buttons depend only on failed delivery, not on whether the
            // message is yours.
            if (m.delivery == Delivery.Failed) {
                Row {
                    TextButton(onClick = onRetry) { Text("Retry") }
                    TextButton(onClick = onDelete) { Text("Delete") }
                }
            }
            // The thread link needs both a positive count and a callback. A count of 1 reads "1
            // reply" and 3 reads "3 replies".
            if (replyCount > 0 && onOpenThread != null) {
                TextButton(onClick = onOpenThread, contentPadding = PaddingValues(horizontal = 4.dp)) {
                    Text(if (replyCount == 1) "1 reply" else "$replyCount replies")
                }
            }
            // The row, and so its "+" chip, appears only once a message has at least one reaction.
            // Before that, more reactions are reached through the menu.
            if (m.reactions.isNotEmpty()) {
                ReactionsRow(m, ws, mineReactions, onAdd = { picker.value = true })
            }
        }
    }
    // The menu gets the bubble bounds as they were at its last layout.
    if (menu.value) {
        MessageMenu(
            m, ws, anchor.value, mine, mineReactions, onPickFile, onOpenThread, onReply, onRetry, onDelete,
            onMore = { picker.value = true },
            onDismiss = { menu.value = false },
        )
    }
    // The picker toggles like the reaction bar: an emoji you already sent is taken back, and any
    // other is added.
    if (picker.value) {
        EmojiPicker(
            mine = mineReactions,
            onPick = { e -> scope.launch { reactToMessage(core, m, e.emoji, e.emoji !in mineReactions) } },
            onDismiss = { picker.value = false },
        )
    }
}

/** Reaction chips: tap to add or take back yours, long-press to see who reacted, "+" for more. */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
private fun ReactionsRow(m: Message, ws: WorkspaceState, mine: Set<String>, onAdd: () -> Unit) {
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    // The who-reacted sheet is open only while this is true. Both a long press on a chip and the
    // "…" label set it.
    var sheet by remember(m.id) { mutableStateOf(false) }
    FlowRow(
        Modifier.padding(top = 4.dp).semantics { contentDescription = reactionsLabel(m.reactions) },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A chip is highlighted and toggles off when the current user is among its senders.
        // Otherwise a tap adds the same emoji.
        for (rc in m.reactions) {
            val own = rc.emoji in mine
            Row(
                Modifier
                    .background(
                        if (own) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else Q.colors.card,
                        RoundedCornerShape(12.dp),
                    )
                    .border(1.dp, if (own) MaterialTheme.colorScheme.primary else Q.colors.line, RoundedCornerShape(12.dp))
                    .combinedClickable(
                        onClick = { scope.launch { reactToMessage(core, m, rc.emoji, !own) } },
                        onLongClick = { sheet = true },
                    )
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(rc.emoji, fontFamily = EMOJI_FONT, fontSize = 14.sp)
                Spacer(Modifier.width(4.dp))
                // Up to MAX_FACES reactors by name, then the count.
                val names = rc.senders.take(MAX_FACES).joinToString { if (it == ws.me?.id) "You" else ws.nameOf(it) }
                // When senders exceed MAX_FACES, the chip shows only their count. Five senders
                // against a smaller limit read "5". Otherwise it shows the names, with your own id
                // shown as "You".
                Text(
                    if (rc.senders.size > MAX_FACES) "${rc.senders.size}" else names,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                )
            }
        }
        // The "+" chip only calls `onAdd`, which opens the emoji picker in MessageItem.
        Text(
            "+",
            Modifier.background(Q.colors.card, RoundedCornerShape(12.dp))
                .clickable(onClick = onAdd)
                .padding(horizontal = 10.dp, vertical = 2.dp)
                .semantics { contentDescription = "Add reaction" },
        )
        // A second way into the who-reacted sheet, for pointers that can't long-press.
        Text(
            "…",
            Modifier.clickable { sheet = true }.padding(horizontal = 6.dp, vertical = 2.dp)
                .semantics { contentDescription = "Who reacted" },
            color = Q.colors.inkSoft,
        )
    }
    // The sheet is drawn outside the FlowRow, as a dialog, so opening it doesn't change the row's
    // layout.
    if (sheet) ReactionsSheet(m, ws, onDismiss = { sheet = false })
}

/** Who reacted with what; your own entries can be taken back. */
@Composable
private fun ReactionsSheet(m: Message, ws: WorkspaceState, onDismiss: () -> Unit) {
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    // There is one entry per sender and emoji. For 👍 by a and b plus ❤️ by a, the list is (a, 👍),
    // (b, 👍), (a, ❤️), so a person with two emoji appears twice.
    val pairs = m.reactions.flatMap { rc -> rc.senders.map { it to rc.emoji } }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), modifier = Modifier.widthIn(max = 420.dp)) {
            Column(Modifier.padding(vertical = 12.dp)) {
                Text(
                    "Reactions",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
                // The react callback always passes false, the value the other callers use to take
                // a reaction back. The own id becomes an empty string when there is no current
                // user.
                val item = ReactionsSheetItem(
                    pairs, ws, ws.me?.id.orEmpty(),
                    react = { e, _ -> scope.launch { reactToMessage(core, m, e, false) } },
                )
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    // The rows are addressed by index into `pairs`, and the same item function is
                    // applied to each row.
                    items(pairs.size) { i -> item(this, i) }
                }
            }
        }
    }
}

/** The reaction bar above the message and the action card below it, over the whole window. */
@Composable
private fun MessageMenu(
    m: Message,
    ws: WorkspaceState,
    anchor: IntRect,
    alignEnd: Boolean,
    mineReactions: Set<String>,
    onPickFile: (Message, PickedFile) -> Unit,
    onOpenThread: (() -> Unit)?,
    onReply: () -> Unit,
    onRetry: () -> Unit,
    onDelete: () -> Unit,
    onMore: () -> Unit,
    onDismiss: () -> Unit,
) {
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // A file picked here goes to `onPickFile` together with this message. `pickers.file` can be
    // null, in which case the file action is left out.
    val pickers = rememberAttachPickers { onPickFile(m, it) }
    // A focusable popup, so it can take focus and call `onDismissRequest`, which closes the menu.
    Popup(
        popupPositionProvider = WholeWindow,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // WholeWindow puts the popup at the window origin. This full-size box therefore spans the
        // window, and its tap handler gets `onDismiss`.
        Box(Modifier.fillMaxSize().pointerInput(Unit, DismissTapHandler(onDismiss))) {
            // The two Surfaces reach the measure policy in this order: the reaction bar first,
            // then the action card. Reordering them changes which one the policy places where.
            Layout(
                content = {
                    Surface(shape = RoundedCornerShape(20.dp), shadowElevation = 6.dp) {
                        Row(Modifier.padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            for (e in QUICK_REACTIONS) {
                                // A quick reaction starts the toggle and closes the menu in the
                                // same tap.
                                EmojiCell(e, mine = e in mineReactions, size = 22) {
                                    scope.launch { reactToMessage(core, m, e, e !in mineReactions) }
                                    onDismiss()
                                }
                            }
                            // The menu is closed first, then the full emoji picker is opened.
                            TextButton(
                                onClick = { onDismiss(); onMore() },
                                modifier = Modifier.semantics { contentDescription = "More reactions" },
                            ) { Text("+") }
                        }
                    }
                    Surface(shape = RoundedCornerShape(12.dp), shadowElevation = 6.dp) {
                        Column(Modifier.width(IntrinsicSize.Max).widthIn(min = 180.dp)) {
                            // Every action goes through this helper, so the menu is closed before
                            // the action runs.
                            @Composable
                            fun item(label: String, action: () -> Unit) {
                                Text(
                                    label,
                                    Modifier.fillMaxWidth().clickable { onDismiss(); action() }
                                        .padding(horizontal = 16.dp, vertical = 10.dp),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            // The reply actions need a sent message, the same rule the swipe
                            // gesture follows. A message still sending with a non-text body
                            // therefore gets an empty action card.
                            if (m.delivery == Delivery.Sent) {
                                item("Reply", onReply)
                                onOpenThread?.let { item("Reply in thread", it) }
                                pickers.file?.let { item("Reply with a file", it) }
                            }
                            (m.body as? MessageBody.Text)?.let { t ->
                                item("Copy text") { clipboard.setText(AnnotatedString(t.text)) }
                            }
                            // Retry and Delete appear only for a failed message, mirroring the
                            // buttons under the bubble.
                            if (m.delivery == Delivery.Failed) {
                                item("Retry", onRetry)
                                item("Delete", onDelete)
                            }
                        }
                    }
                },
                measurePolicy = AnchoredMeasurePolicy(anchor, alignEnd),
            )
        }
    }
}

/** Places a popup over the whole window, so a menu can be laid out around any anchor in it. */
private object WholeWindow : PopupPositionProvider {
    /**
     * The popup is always placed at the window's top-left, whatever the anchor or content size.
     * Bounds taken from `boundsInWindow` can therefore be used unchanged inside it.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = IntOffset.Zero
}
