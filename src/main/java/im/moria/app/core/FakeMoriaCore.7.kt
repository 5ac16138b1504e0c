/*
 * Keeps the workspace as a state flow and changes it by copying, replacing one conversation's
 * message list in the map each time. Retrying moves a failed message back to Sending and launches
 * delivery on the given scope; deleting drops the message and its pending after-sent action.
 */
package im.moria.app.core

import im.moria.app.model.Delivery
import im.moria.app.model.WorkspaceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Message delivery handling: updates a message's delivery state, retries failed sends,
// and removes unsent messages.
class FakeMoriaCore(private val scope: CoroutineScope) : MoriaCore {

    private val _state = MutableStateFlow(seededWorkspace())
    override val state: StateFlow<WorkspaceState> = _state

    // Actions to run once a message has been sent, keyed by message id
    private val afterSent = HashMap<String, suspend () -> Unit>()

    /**
     * Copies only the message whose id is mid; an unknown conversation is stored as an empty list,
     * so the map still gains that key.
     */
    private fun setDelivery(cid: String, mid: String, d: Delivery) {
        _state.update { st ->
            st.copy(
                messages = st.messages + (cid to (st.messages[cid] ?: emptyList()).map {
                    if (it.id == mid) it.copy(delivery = d) else it
                })
            )
        }
    }

    override suspend fun retryMessage(conversationId: String, messageId: String) {
        // Returns silently when the conversation or message is unknown.
        val m = _state.value.messages[conversationId]?.firstOrNull { it.id == messageId } ?: return
        // Only failed messages can be retried
        if (m.delivery != Delivery.Failed) return
        // Set before the launch, so observers see Sending at once and a repeat call no longer
        // finds it Failed.
        setDelivery(conversationId, messageId, Delivery.Sending)
        // Launched rather than awaited, so retryMessage returns while delivery still runs.
        scope.launch { deliver(conversationId, messageId) }
    }

    override suspend fun deleteUnsent(conversationId: String, messageId: String) {
        // The action is dropped even for a Sent message, which the filter below keeps.
        afterSent.remove(messageId)
        _state.update { st ->
            st.copy(
                messages = st.messages + (conversationId to (st.messages[conversationId] ?: emptyList()).filterNot {
                    // A matching id is removed in any state except Sent.
                    it.id == messageId && it.delivery != Delivery.Sent
                })
            )
        }
    }
}
