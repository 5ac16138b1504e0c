/*
 * Renders one row of a lazy conversation list from the workspace state. It picks the preview text
 * and time label, and builds a remembered action that opens the conversation.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import im.moria.app.model.Conversation
import im.moria.app.model.MessageBody
import im.moria.app.model.WorkspaceState
import im.moria.app.nav.Navigator
import im.moria.app.ui.timeAgo

@Composable
internal fun LazyItemScope.ConversationListItem(
    index: Int,
    items: List<Conversation>,
    open: String?,
    nav: Navigator,
    twoPane: Boolean,
    ws: State<WorkspaceState>,
) {
    val c = items[index]
    // Prefer the latest top-level message that is not a notice, else the latest top-level message.
    val last = ws.value.messages[c.id].orEmpty().filter { it.thread == null }
        .lastOrNull { it.body !is MessageBody.Notice } ?: ws.value.messages[c.id].orEmpty().filter { it.thread == null }.lastOrNull()
    // Null when no one is typing. Ids with no known agent are dropped, so if none resolve, the
    // label is just " is thinking…".
    val typing = ws.value.typing[c.id].orEmpty()
        .takeIf { it.isNotEmpty() }?.mapNotNull { id -> ws.value.agent(id)?.name }?.joinToString()?.plus(" is thinking…")
    ConversationRow(
        conversation = c,
        people = c.personIds.mapNotNull { ws.value.person(it) },
        agents = c.agentIds.mapNotNull { ws.value.agent(it) },
        me = ws.value.me,
        lastLine = typing ?: last?.let { previewOf(ws.value, it) } ?: "No messages yet",
        isTyping = typing != null,
        timeLabel = last?.let { timeAgo(it.at) },
        selected = c.id == open,
        onClick = remember(nav, c, twoPane) { openConversationAction(nav, c, twoPane) },
    )
}
