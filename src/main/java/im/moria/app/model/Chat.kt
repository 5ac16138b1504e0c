/*
 * Chats and their messages: conversations with their policy and instructions, message bodies,
 * delivery, quick answers and reply progress.
 */
package im.moria.app.model

import im.moria.app.protocol.InstructionSection
import im.moria.app.protocol.ReactionCount

data class Conversation(
    val id: String,
    val title: String,
    val personIds: List<String>,
    val agentIds: List<String>,
    val unread: Int = 0,
    val policy: ChatPolicy? = null,
    val kind: ConversationKind = ConversationKind.Group,
    /** The other side of a direct chat. */
    val peerId: String? = null,
    /** Agent id to its budget in this chat. */
    val budgets: Map<String, AgentBudget> = emptyMap(),
    val ownedByYou: Boolean = false,
    /** More unread messages than [unread] counts. */
    val unreadMore: Boolean = false,
    val instructions: GroupInstructionsView? = null,
    val youAreAdmin: Boolean = false,
)

enum class ConversationKind { Dm, Group }

data class ChatPolicy(
    val agentsMayAddressAgents: Boolean = false,
    val localOnlyAgents: Boolean = false,
    val paused: Boolean = false,
    val introduceToNewPeople: Boolean = false,
)

/** One version of a group's instructions: shared [text] and per-agent [sections] keyed by agent id. */
data class GroupInstructionsView(
    val version: Int,
    val text: String,
    val sections: Map<String, InstructionSection>,
    val editorId: String,
    val at: Long,
    val messageId: String?,
) {
    /** This version removed all instructions. */
    val cleared: Boolean get() = text.isBlank() && sections.values.all { it.text.isBlank() }
}

data class Message(
    val id: String,
    val conversationId: String,
    val senderId: String?,
    val body: MessageBody,
    val at: Long,
    /** What made an agent post this (a mention, a task...). */
    val trigger: String? = null,
    val inReplyTo: String? = null,
    val tokensIn: Int? = null,
    val tokensOut: Int? = null,
    /** Quick answers offered under the message. */
    val options: List<QuickAnswer> = emptyList(),
    /** The id of the quick answer chosen, on the answer message. */
    val choice: String? = null,
    /** The id of the thread's root message. */
    val thread: String? = null,
    val delivery: Delivery = Delivery.Sent,
    val reactions: List<ReactionCount> = emptyList(),
)

sealed class MessageBody {
    data class Text(val text: String) : MessageBody()
    data class Notice(val text: String) : MessageBody()
    data class TaskRef(val taskId: String) : MessageBody()
    data class ApprovalRef(val approvalId: String) : MessageBody()
    data class File(
        val kind: FileKind,
        val name: String,
        val mime: String,
        val size: Long,
        val durationMs: Long? = null,
        val transcript: String? = null,
        val caption: String? = null,
        val width: Int? = null,
        val height: Int? = null,
        /** Base64 JPEG preview. */
        val thumbnail: String? = null,
    ) : MessageBody()
}

enum class FileKind { Photo, Video, Voice, File }

enum class Delivery { Sending, Sent, Failed }

data class QuickAnswer(val id: String, val label: String, val recommended: Boolean = false)

/** How far an agent's reply has got: [stage] ("received", "working"...), since [startedAt], [queued] behind it. */
data class ReplyProgress(val stage: String?, val startedAt: Long? = null, val queued: Int = 0)
