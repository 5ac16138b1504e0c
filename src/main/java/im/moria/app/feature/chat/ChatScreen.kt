/*
 * The chat screen: a conversation's timeline (or one thread of it) with its top bar, the working
 * strip of tasks, approvals and agents' progress, and the composer. The timeline is a reversed
 * lazy list of the newest-first messages, drawn row by row by ChatScreenItemContent, which gets
 * its per-message callbacks from the factories at the end of this file.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import im.moria.app.LocalCore
import im.moria.app.PickedFile
import im.moria.app.clearReadNotifications
import im.moria.app.core.MoriaCore
import im.moria.app.nowMillis
import im.moria.app.model.Agent
import im.moria.app.model.ApprovalStatus
import im.moria.app.model.Conversation
import im.moria.app.model.ConversationKind
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.model.Person
import im.moria.app.model.PrincipalKind
import im.moria.app.model.QuickAnswer
import im.moria.app.model.TaskState
import im.moria.app.model.WorkspaceState
import im.moria.app.model.canCall
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.rememberAttachPickers
import im.moria.app.rememberVoiceRecorder
import im.moria.app.rememberWorkspace
import im.moria.app.sendsOnEnter
import im.moria.app.theme.Q
import im.moria.app.ui.ApprovalCard
import im.moria.app.ui.Avatar
import im.moria.app.ui.LocalWindowClass
import im.moria.app.ui.PresenceRibbon
import im.moria.app.ui.TaskCard
import im.moria.app.ui.WindowClass

import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The message being replied to; its id goes out as the reply's target. */
typealias ReplyTarget = Message

/** Where a window-level paste (⌘/Ctrl+V) is sent while a chat is open; the open chat registers it. */
object FilePasteHook {
    /**
     * One slot for the whole app: ChatScreen writes its paste lambda here from a DisposableEffect.
     * Whichever chat registered last receives the paste, and null means nothing is registered.
     */
    var handler: (() -> Unit)? = null
}

/** Whether two instants fall on the same calendar day in the local zone. */
fun sameDay(a: Long, b: Long): Boolean {
    // Uses the system default zone on each call. So 23:30 and 00:10 the next morning count as
    // different days, even though they are 40 minutes apart.
    val zone = ZoneId.systemDefault()
    return Instant.ofEpochMilli(a).atZone(zone).toLocalDate() == Instant.ofEpochMilli(b).atZone(zone).toLocalDate()
}

/** A centred label between messages: a day, or "New messages". */
@Composable
fun DaySeparator(text: String) {
    // The two dividers have equal weight, so they split the spare width and keep the label
    // centred.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        HorizontalDivider(Modifier.weight(1f), color = Q.colors.line)
        Text(
            text,
            modifier = Modifier.padding(horizontal = 10.dp),
            color = Q.colors.inkSoft,
            style = MaterialTheme.typography.labelMedium,
        )
        HorizontalDivider(Modifier.weight(1f), color = Q.colors.line)
    }
}

/** The chat's mark: the other member's avatar in a direct chat, else the group's members. */
@Composable
fun ChatMark(conv: Conversation, people: List<Person>, agents: List<Agent>, me: Person?, size: Dp) {
    // The peer is searched among the other people only, so a DM whose peerId is my own id falls
    // through to the title avatar. Agents are checked first, so an id found in both lists draws as
    // an agent.
    val others = people.filter { it.id != me?.id }
    val peerAgent = agents.firstOrNull { it.id == conv.peerId }
    val peerPerson = others.firstOrNull { it.id == conv.peerId }
    when {
        conv.kind == ConversationKind.Dm && peerAgent != null ->
            Avatar(peerAgent.name, PrincipalKind.Agent, size, peerAgent.egress, id = peerAgent.id)
        conv.kind == ConversationKind.Dm && peerPerson != null ->
            Avatar(peerPerson.name, PrincipalKind.Human, size, id = peerPerson.id)
        else -> Avatar(conv.title, PrincipalKind.Human, size)
    }
}

/**
 * A conversation, or with [thread] the thread under that root message. Opening it marks the chat
 * read; older messages page in as the list nears its top.
 */
@Composable
fun ChatScreen(conversationId: String, thread: String? = null) {
    val core = LocalCore.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val ws = rememberWorkspace()
    val twoPane = LocalWindowClass.current == WindowClass.Expanded
    // When the conversation is missing, the screen requests a pop and returns with nothing drawn.
    // The effect is keyed on Unit, so repeated recompositions while the chat stays missing request
    // only one pop.
    val conv = ws.value.conversation(conversationId) ?: run {
        // A chat that is gone (deleted, or we were removed) leaves the screen.
        LaunchedEffect(Unit) { nav.pop() }
        return
    }
    // All loaded messages of the conversation, or an empty list when none are loaded.
    val all = ws.value.messages[conversationId].orEmpty()
    // The main timeline keeps only messages with no thread, so roots stay and replies go. A thread
    // view keeps the root plus its replies. sortedByDescending is stable: if A then B arrived with
    // the same at, reversing gives B, A, and sorting keeps that order, so B lands at index 0, the
    // bottom.
    val newestFirst = remember(all, thread) {
        (if (thread == null) all.filter { it.thread == null } else all.filter { it.id == thread || it.thread == thread })
            .asReversed().sortedByDescending { it.at } // reversed first, so of equal times the later arrival counts as newer
    }
    // Starts at 50 rows and resets when the chat or thread changes. The state is handed to
    // ShownMessagesCollector together with the last visible index.
    val shown = remember(conversationId, thread) { mutableIntStateOf(50) }
    // items is a prefix of newestFirst, so a row's index means the same message in both lists.
    val items = newestFirst.take(shown.intValue)
    // Reply counts per root id are taken over all messages, so a root in the main timeline can
    // show how many replies its thread has.
    val threadCounts = remember(all) { all.mapNotNull { it.thread }.groupingBy { it }.eachCount() }
    // Taken once when the chat opens, so the marker stays where it was while the chat is read.
    val unreadAtOpen = remember(conversationId, thread) { if (thread == null) conv.unread else 0 }
    val listState = rememberLazyListState()
    // Reply target, pending file and draft text are keyed on chat and thread, so each view starts
    // with an empty composer. fileNote is keyed on the conversation only.
    val reply = remember(conversationId, thread) { mutableStateOf<Message?>(null) }
    val pending = remember(conversationId, thread) { mutableStateOf<PickedFile?>(null) }
    val fileNote = remember(conversationId) { mutableStateOf<String?>(null) }
    val text = remember(conversationId, thread) { mutableStateOf("") }

    // Keyed on the message count, so messages that arrive while the chat is open are marked read
    // as well. Notifications are cleared up to the newest message's time, or up to 0 when there
    // are no messages.
    LaunchedEffect(conversationId, all.size) {
        core.markRead(conversationId)
        clearReadNotifications(conversationId, all.maxOfOrNull { it.at } ?: 0L)
    }
    // Keyed on the size, so the collector never holds a stale list.
    LaunchedEffect(conversationId, thread, newestFirst.size) {
        // In the reversed list, the last visible row is the oldest one on screen. It reads 0
        // before anything is laid out.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect(ShownMessagesCollector(newestFirst, core, conversationId, shown))
    }
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    // Every interaction on the list (presses, drags) goes to DragKeyboardDismisser along with the
    // keyboard controller and the focus manager.
    LaunchedEffect(listState) {
        listState.interactionSource.interactions.collect(DragKeyboardDismisser(keyboard, focus))
    }
    // A new message at the bottom scrolls into view while the reader was at the bottom. Read while
    // composing, before the layout keeps the old newest row in place: checked in the effect, after
    // it (`<= 1`), two messages in one update (an agent's text and its task card) stayed put.
    val atNewest by remember { derivedStateOf { listState.firstVisibleItemIndex == 0 } }
    // Snapshotted during composition, so the effect below sees the position from before this
    // update's layout.
    val wasAtNewest = atNewest
    // Keyed on the newest message's id, so it fires when a different message becomes newest. It
    // does not fire when older pages load or a message changes in place. It also fires on first
    // composition, when the list starts at index 0.
    LaunchedEffect(newestFirst.firstOrNull()?.id) {
        if (wasAtNewest) scrollToTop(listState)
    }
    val clip = LocalFileClipboard.current
    // Reads a file from the clipboard into pending. When read returns null, nothing changes.
    val pasteFile: () -> Unit = remember(clip, pending) { { clip.read()?.let { pending.value = it } } }
    // The handler is registered again whenever the lambda changes. PasteHookDisposer gets the same
    // lambda it was registered with.
    DisposableEffect(pasteFile) {
        FilePasteHook.handler = pasteFile
        PasteHookDisposer(pasteFile)
    }

    // A pending file takes precedence, and the trimmed text becomes its caption: a file with the
    // text "  " goes out with caption null. Without a file, blank text returns early and the
    // composer is left as it was. Reply, file and text are read into locals first, because they
    // are cleared before the launched sends run.
    fun send() {
        val r = reply.value
        val p = pending.value
        val t = text.value.trim()
        if (p != null) {
            scope.launch { sendPickedFile(p, fileNote, core, conversationId, t.ifBlank { null }, r, thread) }
        } else if (t.isNotEmpty()) {
            scope.launch { sendTextMessage(core, conversationId, t, r, thread) }
        } else {
            return
        }
        // The composer is cleared at once, without waiting for the send to finish.
        text.value = ""
        reply.value = null
        pending.value = null
        // After sending, the list jumps to the newest row.
        scope.launch { scrollToTop(listState) }
    }

    Column(Modifier.fillMaxSize()) {
        ChatTopBar(conv, ws.value, thread, conversationId, scope, core, nav)
        HorizontalDivider(color = Q.colors.line)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Rebuilt only when the shown rows, the full list or the workspace changes. The other
            // arguments are captured as of that rebuild.
            val itemContent = remember(items, newestFirst, ws.value) {
                ChatScreenItemContent(
                    items, newestFirst, unreadAtOpen, scope, core, conversationId, thread,
                    threadCounts, nav, twoPane, reply, ws, listState,
                )
            }
            // reverseLayout draws index 0 at the bottom, so the newest-first list puts the newest
            // message at the bottom and older pages grow upward.
            LazyColumn(
                state = listState,
                reverseLayout = true,
                modifier = Modifier.fillMaxSize(),
            ) {
                // A column per row keeps the markers above their message in the reversed list.
                items(items.size, key = { items[it].id }) { i ->
                    val row = this
                    Column { itemContent(row, i) }
                }
            }
            // derivedStateOf recomposes only when the boolean flips. The button appears once more
            // than three rows separate the reader from the newest.
            val away by remember { derivedStateOf { listState.firstVisibleItemIndex > 3 } }
            if (away) {
                SmallFloatingActionButton(
                    onClick = { scope.launch { scrollToTop(listState) } },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                ) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Jump to latest") }
            }
        }
        // Draws nothing when the chat has no open tasks, pending approvals or progress.
        WorkingStrip(ws.value, conversationId, scope, core)
        // ::send is passed so that Enter, the send button and the file path all share the same
        // clearing rules.
        Composer(text, reply, pending, fileNote, ws.value, conversationId, thread, scope, core, pasteFile, ::send)
    }
}

/** Back, the chat's mark, title and subtitle (opens the members), and the call buttons. */
@Composable
private fun ChatTopBar(
    conv: Conversation,
    ws: WorkspaceState,
    thread: String?,
    conversationId: String,
    scope: CoroutineScope,
    core: MoriaCore,
    nav: Navigator,
) {
    // Member ids with no matching person or agent in the workspace are dropped, and that affects
    // the member count too.
    val people = conv.personIds.mapNotNull { ws.person(it) }
    val agents = conv.agentIds.mapNotNull { ws.agent(it) }
    // Only ids that resolve to agents are named as typing.
    val typing = ws.typing[conversationId].orEmpty().mapNotNull { ws.agent(it)?.name }
    // The first matching case wins: a typing line, then the chat title inside a thread, then a
    // count. For example, 2 people and 1 agent give "3 members".
    val subtitle = when {
        typing.isNotEmpty() -> typing.joinToString() + " is thinking…"
        thread != null -> conv.title
        else -> (people.size + agents.size).let { if (it == 1) "1 member" else "$it members" }
    }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back appears only when the navigator has something to pop.
        if (nav.canPop) {
            IconButton(onClick = { nav.pop() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        }
        // Tapping the mark, title or subtitle opens the member list for this conversation.
        Row(
            Modifier.weight(1f).clickable { nav.push(Route.ChatMembers(conversationId)) }.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChatMark(conv, people, agents, ws.me, 32.dp)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    if (thread != null) "Thread" else conv.title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    subtitle,
                    color = if (typing.isNotEmpty()) Q.colors.agent else Q.colors.inkSoft,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            if (conv.kind == ConversationKind.Group) PresenceRibbon(people, agents)
        }
        // Call buttons need calling turned on in the workspace and canCall to allow this
        // conversation.
        if (ws.calling && canCall(ws, conv)) {
            IconButton(onClick = { scope.launch { startVoiceCall(core, conversationId) } }) {
                Icon(Icons.Filled.Call, contentDescription = "Voice call")
            }
            IconButton(onClick = { scope.launch { startVideoCall(core, conversationId) } }) {
                Icon(Icons.Filled.Videocam, contentDescription = "Video call")
            }
        }
    }
}

/** Above the composer: the chat's running tasks, pending approvals and the agents at work. */
@Composable
private fun WorkingStrip(ws: WorkspaceState, conversationId: String, scope: CoroutineScope, core: MoriaCore) {
    // Only top-level tasks in an open, in-progress or awaiting-approval state get a card. A card's
    // subtasks are passed to it as children.
    val tasks = ws.tasks.filter {
        it.conversationId == conversationId && it.parentId == null &&
            it.state in setOf(TaskState.Open, TaskState.InProgress, TaskState.AwaitingApproval)
    }
    val approvals = ws.approvals.filter { it.conversationId == conversationId && it.status == ApprovalStatus.Pending }
    val progress = ws.progress[conversationId].orEmpty()
    // Returning early means no empty strip takes up space above the composer.
    if (tasks.isEmpty() && approvals.isEmpty() && progress.isEmpty()) return
    // Capped at 280dp and scrollable, so a long strip cannot push the composer off screen.
    Column(
        Modifier.fillMaxWidth().heightIn(max = 280.dp).verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (t in tasks) {
            TaskCard(
                t,
                assignee = t.assigneeId?.let { ws.nameOf(it) },
                children = ws.tasks.filter { it.parentId == t.id },
                onClose = { scope.launch { closeWorkingStripTask(core, t) } },
            )
        }
        for (a in approvals) {
            // The agent may be missing from the workspace. Then its name comes from nameOf, and
            // canDecideApproval is false.
            val agent = ws.agent(a.agentId)
            ApprovalCard(
                a,
                agentName = agent?.name ?: ws.nameOf(a.agentId),
                canDecide = canDecideApproval(ws, agent),
                onDecide = { ok -> scope.launch { decideWorkingStripApproval(core, a.id, ok) } },
                approvers = agent?.let { ws.ownerName(it) },
            )
        }
        // key(agentId) ties each ticking clock to its agent, so one agent's timer is not handed to
        // another as entries come and go.
        for ((agentId, p) in progress) key(agentId) {
            val now = remember { mutableStateOf(nowMillis()) }
            val since = p.startedAt
            // The elapsed time ticks until the reply is five minutes old.
            if (since != null) LaunchedEffect(since) { waitUntilStale(since, now) }
            // A reply started 95_000 ms ago shows " · 95s". A negative gap shows 0s, and a missing
            // start shows no time at all.
            val elapsed = since?.let { " · ${(now.value - it).coerceAtLeast(0) / 1000}s" }.orEmpty()
            Text(
                "${ws.nameOf(agentId)}: ${p.stage ?: "working"}…$elapsed",
                color = Q.colors.agent,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Approvals are decided by the agent's operator. */
internal fun canDecideApproval(ws: WorkspaceState, agent: Agent?): Boolean =
    agent != null && agent.operatorId == ws.me?.id

/** The reply bar, notes, pending file, attach, text field, send and (where there is one) the mic. */
@Composable
private fun Composer(
    text: MutableState<String>,
    reply: MutableState<Message?>,
    pending: MutableState<PickedFile?>,
    fileNote: MutableState<String?>,
    ws: WorkspaceState,
    conversationId: String,
    thread: String?,
    scope: CoroutineScope,
    core: MoriaCore,
    pasteFile: () -> Unit,
    send: () -> Unit,
) {
    // The clipboard is used to decide whether a paste shortcut should attach a file.
    val clip = LocalFileClipboard.current
    val recorder = rememberVoiceRecorder()
    // recordingSince holds the time recording started, or null when idle. It turns the mic icon
    // red and changes its label.
    val recordingSince = remember { mutableStateOf<Long?>(null) }
    val recordNote = remember { mutableStateOf<String?>(null) }
    // Files picked through the platform pickers land in pending, just as pasted files do.
    val pickers = rememberAttachPickers { pending.value = it }
    var attachOpen by remember { mutableStateOf(false) }
    if (attachOpen) {
        // The composer passes a no-op onOpened. Files chosen in the panel arrive through the
        // pickers' callback.
        AttachPanel(pickers, uploadEnabled = true, {}, onPick = { pending.value = it }, onDismiss = { attachOpen = false })
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        reply.value?.let { r ->
            Row(
                Modifier.fillMaxWidth().padding(bottom = 6.dp)
                    .background(Q.colors.card, RoundedCornerShape(8.dp)).padding(start = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Replying to ${ws.nameOf(r.senderId)}: ${previewText(r)}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                IconButton(onClick = { reply.value = null }) {
                    Icon(Icons.Filled.Close, contentDescription = "Cancel reply", modifier = Modifier.size(16.dp))
                }
            }
        }
        // Notes from file sending and from recording show above the field, one line each.
        listOfNotNull(fileNote.value, recordNote.value).forEach {
            Text(it, color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 4.dp))
        }
        pending.value?.let { PendingFileStrip(it, onRemove = { pending.value = null }) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With neither photo nor camera available, the button opens the file picker directly
            // and skips the panel. When there is no file picker either, it does nothing.
            IconButton(onClick = {
                if (pickers.photo == null && pickers.camera == null) pickers.file?.invoke() else attachOpen = true
            }) { Icon(Icons.Filled.AttachFile, contentDescription = "Attach a file") }
            TextField(
                value = text.value,
                onValueChange = { text.value = it },
                modifier = Modifier.weight(1f).onPreviewKeyEvent { e ->
                    when {
                        // The paste shortcut is taken over only when the clipboard's types include
                        // a file. Otherwise it returns false, and the field pastes text as usual.
                        isPasteShortcut(e) && clipTypesHoldFile(clip.mimeTypes()) -> {
                            pasteFile()
                            true
                        }
                        // Returning true consumes the Enter, so no newline is added after sending.
                        // Shift+Enter, or Enter on platforms where sendsOnEnter is false, falls
                        // through and inserts a newline.
                        e.key == Key.Enter && e.type == KeyEventType.KeyDown && sendsOnEnter && !e.isShiftPressed -> {
                            send()
                            true
                        }
                        else -> false
                    }
                },
                placeholder = { Text(if (thread != null) "Reply in thread" else "Message") },
                maxLines = 6,
                shape = RoundedCornerShape(20.dp),
                colors = TextFieldDefaults.colors(
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            val since = recordingSince.value
            // The mic replaces Send only when a recorder exists, the text is blank and no file is
            // pending.
            if (recorder != null && text.value.isBlank() && pending.value == null) {
                // The empty onClick leaves all press handling to the pointer loop below.
                IconButton(
                    onClick = {},
                    modifier = Modifier.pointerInput(recorder) {
                        // Each press starts recording, then waits until no pointer is pressed,
                        // then stops. The input is keyed on the recorder, so a new recorder
                        // restarts this loop.
                        awaitPointerEventScope {
                            while (true) {
                                val down = awaitPointerEvent()
                                if (down.changes.any { it.pressed }) {
                                    scope.launch { startVoiceRecording(recorder, recordNote, recordingSince) }
                                    do {
                                        val e = awaitPointerEvent()
                                    } while (e.changes.any { it.pressed })
                                    // The voice note is sent with the reply target current at the
                                    // moment recording stops, in the current thread.
                                    scope.launch {
                                        stopVoiceRecording(
                                            recorder,
                                            onVoice = { v ->
                                                scope.launch { sendVoiceNote(fileNote, v, core, conversationId, reply.value, thread) }
                                            },
                                            recordingSince, recordNote,
                                        )
                                    }
                                }
                            }
                        }
                    },
                ) {
                    Icon(
                        Icons.Filled.Mic,
                        contentDescription = if (since != null) "Recording" else "Hold to record",
                        tint = if (since != null) MaterialTheme.colorScheme.error else LocalContentColor.current,
                    )
                }
            } else {
                // Enabled for non-blank text or a pending file, the same cases in which send()
                // does not return early.
                IconButton(onClick = send, enabled = text.value.isNotBlank() || pending.value != null) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
                }
            }
        }
    }
}

/** One line standing for a message: its text, or what it holds. */
internal fun previewText(m: Message): String = when (val b = m.body) {
    is MessageBody.Text -> b.text.replace('\n', ' ')
    is MessageBody.Notice -> b.text
    is MessageBody.File -> b.caption?.takeIf { it.isNotBlank() } ?: b.name
    is MessageBody.TaskRef -> "Task"
    is MessageBody.ApprovalRef -> "Approval"
}

/* ---------------- the per-message callbacks ChatScreenItemContent remembers ---------------- */

/** A picked file sent as a reply to the message, in its thread. */
internal fun replyWithFileAction(scope: CoroutineScope, core: MoriaCore): (Message, PickedFile) -> Unit = { m, picked ->
    scope.launch { sendPickedFile(picked, mutableStateOf(null), core, m.conversationId, null, m, m.thread) }
}

/** Answers one of the message's quick options. */
internal fun answerAction(scope: CoroutineScope, core: MoriaCore, conversationId: String, m: Message): (QuickAnswer) -> Unit =
    { o -> scope.launch { answerOptionForMessage(core, conversationId, m, o) } }

/**
 * Opens the thread rooted at this message. twoPane is passed to nav.open, as for other chat links.
 */
internal fun openThreadAction(nav: Navigator, conversationId: String, m: Message, twoPane: Boolean): () -> Unit =
    { nav.open(Route.Thread(conversationId, m.id), twoPane) }

/** Sets the composer's reply target. */
internal fun replyAction(m: Message, ws: State<WorkspaceState>, reply: MutableState<Message?>): () -> Unit =
    { reply.value = m }

/**
 * Hands the message to retryMessage in the screen's scope.
 */
internal fun retryAction(scope: CoroutineScope, core: MoriaCore, conversationId: String, m: Message): () -> Unit =
    { scope.launch { retryMessage(core, conversationId, m) } }

/**
 * Hands the message to deleteUnsent in the screen's scope.
 */
internal fun deleteAction(scope: CoroutineScope, core: MoriaCore, conversationId: String, m: Message): () -> Unit =
    { scope.launch { deleteUnsent(core, conversationId, m) } }

/** Scrolls to the message with the given id, when it is loaded. */
internal fun scrollAction(newestFirst: List<Message>, scope: CoroutineScope, listState: LazyListState): (String) -> Unit = { id ->
    val i = newestFirst.indexOfFirst { it.id == id }
    if (i >= 0) scope.launch { scrollToItemAt(listState, i) }
}
