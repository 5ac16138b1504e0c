/*
 * Builds one row of the chat list from the message at the given index, taking the entry at the
 * next index of newestFirst as its older neighbour. That neighbour decides three things: whether
 * the unread marker is drawn above the message, whether a day separator is drawn, and whether the
 * message joins the previous sender's group. The message is then passed to MessageItem with
 * callbacks remembered per message, so they keep their identity across recompositions until a key
 * changes.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import im.moria.app.formatDay
import im.moria.app.core.MoriaCore
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.model.WorkspaceState
import im.moria.app.nav.Navigator

import kotlinx.coroutines.CoroutineScope

@Suppress("LongParameterList")
internal class ChatScreenItemContent(
    private val items: List<Message>,
    private val newestFirst: List<Message>,
    private val unreadAtOpen: Int,
    private val scope: CoroutineScope,
    private val core: MoriaCore,
    private val conversationId: String,
    private val thread: String?,
    private val threadCounts: Map<String, Int>,
    private val nav: Navigator,
    private val twoPane: Boolean,
    private val reply: MutableState<Message?>,
    private val ws: State<WorkspaceState>,
    private val listState: LazyListState,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val message = items[index]
        // Read at index + 1 as the next older message; it is null for the last index.
        val older = newestFirst.getOrNull(index + 1)
        // The marker sits at the oldest unread message: with unreadAtOpen = 3 it is drawn at index
        // 2, and zero unread draws none.
        if (unreadAtOpen > 0 && index == unreadAtOpen - 1) {
            DaySeparator("New messages")
        }
        // The oldest loaded message always gets a day header, since it has no older neighbour to
        // compare with.
        if (older == null || !sameDay(older.at, message.at)) {
            DaySeparator(formatDay(message.at))
        }
        // Same sender, same day, within five minutes and not after a notice: drawn without its own header.
        val grouped = older != null && sameDay(older.at, message.at) &&
            older.senderId == message.senderId && message.senderId != null &&
            message.at - older.at < 300_000L && older.body !is MessageBody.Notice
        MessageItem(
            message = message,
            groupedWithPrevious = grouped,
            workspaceState = ws.value,
            onPickFile = remember(scope, core) { replyWithFileAction(scope, core) },
            onAnswer = remember(scope, core, conversationId, message) {
                answerAction(scope, core, conversationId, message)
            },
            replyCount = if (thread == null) threadCounts[message.id] ?: 0 else 0,
            onOpenThread = if (thread == null) {
                // Only in the main timeline (thread == null) can a message open its thread; inside
                // a thread, replyCount is 0 and this callback is null.
                remember(nav, conversationId, message, twoPane) {
                    openThreadAction(nav, conversationId, message, twoPane)
                }
            } else {
                null
            },
            onReply = remember(reply, message, ws) { replyAction(message, ws, reply) },
            onRetry = remember(scope, core, conversationId, message) {
                retryAction(scope, core, conversationId, message)
            },
            onDelete = remember(scope, core, conversationId, message) {
                deleteAction(scope, core, conversationId, message)
            },
            onJumpToReply = remember(newestFirst, scope, listState) { scrollAction(newestFirst, scope, listState) },
        )
    }
}
