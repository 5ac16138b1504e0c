/*
 * Simulates a chat backend in memory for the app's MoriaCore interface. Sent messages appear at
 * once as Sending; after sendDelayMs each becomes Sent or Failed depending on the online flag at
 * that moment. Only a successful delivery runs the message's stored follow-up, which makes
 * mentioned agents reply 650 ms later. Reactions are rewritten directly in the shared state, and
 * switching online on retries every Failed message.
 */
package im.moria.app.core

import im.moria.app.model.AgentState
import im.moria.app.model.CommandAcl
import im.moria.app.model.Delivery
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.nowMillis
import im.moria.app.protocol.ReactionCount
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FakeMoriaCore : MoriaCore {
    private companion object {
        /**
         * Builds ids such as "m3_4821" from the prefix, the running counter and a random number
         * from 1000 to 9998, since the upper bound is exclusive.
         */
        fun id(prefix: String): String {
            counter += 1
            return "$prefix${counter}_${Random.nextInt(1000, 9999)}"
        }

        fun emoji4(): List<String> = EMOJI.shuffled().take(4)
    }

    /**
     * deliver reads this flag when it decides an outcome, not when the message is sent.
     */
    var online: Boolean = false
        set(value) {
            field = value
            if (value) {
                // Going online resends every message that failed while offline.
                scope.launch {
                    // Conversation and message id pairs are collected from one state snapshot
                    // before any retry starts.
                    _state.value.messages.flatMap { (conversationId, messages) ->
                        messages.filter { it.delivery == Delivery.Failed }.map { conversationId to it.id }
                    }.forEach { (conversationId, messageId) -> retryMessage(conversationId, messageId) }
                }
            }
        }
    /**
     * Follow-ups keyed by message id; deliver removes an entry before invoking it, so each runs at
     * most once.
     */
    private val afterSent = HashMap<String, suspend () -> Unit>()

    override suspend fun sendMessage(conversationId: String, text: String, inReplyTo: String?, thread: String?) {
        val currentState = _state.value
        // With no current user the call does nothing.
        val me = currentState.me ?: return
        val conversation = currentState.conversation(conversationId)
        // The body holds the trimmed text, while mention matching and the agent's echo use the
        // text as given.
        val message = Message(id("m"), conversationId, me.id,
            MessageBody.Text(text.trim()),
            sentAt = nowMillis(), replyTo = inReplyTo, thread = thread)
        post(message) {
            // Only mentioned, unpaused agents answer; OnlyOperator agents refuse anyone but their operator.
            val now = _state.value
            (conversation?.agentIds ?: emptyList()).mapNotNull { now.agent(it) }
                .filter { agent ->
                    agent.state != AgentState.Paused &&
                        text.contains("@${agent.name}", ignoreCase = true)
                }
                .forEach { agent ->
                    val allowed = agent.commandAcl != CommandAcl.OnlyOperator || agent.operatorId == me.id
                    // Each agent replies in its own coroutine, in the same thread as the message
                    // it answers.
                    scope.launch {
                        delay(650)
                        append(Message(
                            id = id("m"), conversationId = conversationId, senderId = agent.id,
                            body = MessageBody.Text(if (allowed) "收到：$text" else "${agent.name} 拒绝执行：${me.name} 没有操作权限"),
                            sentAt = nowMillis(), thread = thread,
                        ))
                    }
                }
        }
    }

    override suspend fun react(conversationId: String, messageId: String, emoji: String, add: Boolean) {
        val me = _state.value.me?.id ?: return
        _state.update { s ->
            val messages = s.messages[conversationId] ?: emptyList()
            // Only the message with the matching id is rebuilt; if the conversation has no list
            // yet, an empty one is stored.
            val nextMessages = messages.map { message ->
                if (message.id != messageId) message else {
                    // Drop the current user from this emoji, then add them back when reacting.
                    val others = message.reactions.map { r ->
                        if (r.emoji == emoji) r.copy(senders = r.senders - me) else r
                    }
                    // With 👍 held by [A, me], removing gives [A] and adding gives [A, me];
                    // dropping me first stops a second add from counting me twice.
                    val settled = if (!add) {
                        others
                    } else if (others.any { it.emoji == emoji }) {
                        others.map { r -> if (r.emoji == emoji) r.copy(senders = r.senders + me) else r }
                    } else {
                        others + ReactionCount(emoji, listOf(me))
                    }
                    // A reaction whose last sender left is dropped entirely.
                    message.copy(reactions = settled.filter { r -> r.senders.isNotEmpty() })
                }
            }
            s.copy(messages = s.messages + (conversationId to nextMessages))
        }
    }

    /**
     * Wait applied before every delivery decision.
     */
    var sendDelayMs: Long = 0

    /**
     * The follow-up is stored before the delivery coroutine launches, so deliver always finds it.
     */
    private fun post(message: Message, then: suspend () -> Unit) {
        append(message.copy(delivery = Delivery.Sending))
        afterSent[message.id] = then
        scope.launch {
            deliver(message.conversationId, message.id)
        }
    }

    private suspend fun deliver(conversationId: String, messageId: String) {
        delay(sendDelayMs)
        val delivered = online
        setDelivery(conversationId, messageId, if (delivered) Delivery.Sent else Delivery.Failed)
        // A failed delivery leaves its follow-up in afterSent.
        if (!delivered) return
        afterSent.remove(messageId)?.invoke()
    }

}
