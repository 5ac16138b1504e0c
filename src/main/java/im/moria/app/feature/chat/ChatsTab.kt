/*
 * The Chats tab: the project's conversations, latest activity first, each row with its avatar,
 * title, a one-line preview (or who is thinking), the time of the last message and the unread
 * count. The open chat is highlighted when it shows beside the list.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import im.moria.app.model.Agent
import im.moria.app.model.Conversation
import im.moria.app.model.FileKind
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.model.Person
import im.moria.app.model.PrincipalKind
import im.moria.app.model.WorkspaceState
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.Avatar
import im.moria.app.ui.EmptyState
import im.moria.app.ui.LocalWindowClass
import im.moria.app.ui.WindowClass

@Composable
fun ChatsTab() {
    val nav = LocalNav.current
    val ws = rememberWorkspace()
    val twoPane = LocalWindowClass.current == WindowClass.Expanded
    // Latest activity first; a chat without messages sorts last.
    val list = ws.value.conversations.sortedByDescending { c -> ws.value.messages[c.id]?.maxOfOrNull { it.at } ?: 0L }
    val open = if (twoPane) (nav.current as? Route.Chat)?.id else null
    if (list.isEmpty()) {
        EmptyState("No chats yet", "Start a chat with the people and agents in this project.")
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        items(list.size, key = { list[it].id }) { i -> ConversationListItem(i, list, open, nav, twoPane, ws) }
    }
}

/** One conversation in the list. A direct chat shows the other side; a group its title. */
@Composable
internal fun ConversationRow(
    conversation: Conversation,
    people: List<Person>,
    agents: List<Agent>,
    me: Person?,
    lastLine: String,
    isTyping: Boolean,
    timeLabel: String?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val c = Q.colors
    val agent = agents.singleOrNull()?.takeIf { people.none { it.id != me?.id } }
    val person = people.filter { it.id != me?.id }.singleOrNull()?.takeIf { agents.isEmpty() }
    val title = conversation.title.takeIf { it.isNotBlank() } ?: agent?.name ?: person?.name ?: "Chat"
    Row(
        Modifier.fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.background)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when {
            agent != null -> Avatar(agent.name, PrincipalKind.Agent, egress = agent.egress, id = agent.id)
            person != null -> Avatar(person.name, PrincipalKind.Human, id = person.id)
            else -> Avatar(title, PrincipalKind.Human)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                timeLabel?.let { Text(it, color = c.inkSoft, style = MaterialTheme.typography.labelSmall) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    lastLine, Modifier.weight(1f),
                    color = if (isTyping) c.agent else c.inkSoft,
                    fontStyle = if (isTyping) FontStyle.Italic else FontStyle.Normal,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (conversation.unread > 0) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        if (conversation.unread > 99) "99+" else conversation.unread.toString(),
                        Modifier.background(MaterialTheme.colorScheme.primary, CircleShape).padding(horizontal = 7.dp, vertical = 1.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/** A message as one line: who sent it (in a group) and what it says. */
internal fun previewOf(ws: WorkspaceState, m: Message): String {
    val what = when (val b = m.body) {
        is MessageBody.Text -> b.text
        is MessageBody.Notice -> return b.text.lines().first()
        is MessageBody.TaskRef -> "Task: " + (ws.tasks.firstOrNull { it.id == b.taskId }?.title ?: "a task")
        is MessageBody.ApprovalRef -> "Asks to approve: " + (ws.approval(b.approvalId)?.action ?: "an action")
        is MessageBody.File -> b.caption?.takeIf { it.isNotBlank() } ?: when (b.kind) {
            FileKind.Photo -> "Photo"
            FileKind.Video -> "Video"
            FileKind.Voice -> "Voice message"
            FileKind.File -> b.name
        }
    }.lines().first()
    val from = m.senderId ?: return what
    val who = if (from == ws.me?.id) "You" else ws.nameOf(from)
    return "$who: $what"
}

/** Opens the conversation, beside the list on a two-pane window. */
internal fun openConversationAction(nav: Navigator, c: Conversation, twoPane: Boolean): () -> Unit =
    { nav.open(Route.Chat(c.id), twoPane) }
