/*
 * Watches an emitted position and, once it nears the shown count, shows 50 more messages or asks
 * the core for older ones once all are shown.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.MutableIntState
import im.moria.app.core.MoriaCore
import im.moria.app.model.Message
import kotlinx.coroutines.flow.FlowCollector

internal class ShownMessagesCollector(
    private val messages: List<Message>,
    private val core: MoriaCore,
    private val conversationId: String,
    private val shown: MutableIntState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 50 shown, 44 returns early while 45 passes; with fewer messages than that, the
        // count is theirs.
        if (value < minOf(shown.intValue, messages.size) - 5) return
        if (shown.intValue < messages.size) shown.intValue += 50 else core.loadOlder(conversationId)
    }
}
