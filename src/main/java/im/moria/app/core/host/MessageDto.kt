/*
 * Turns a serializable message record into the app's Message model, or null when its body can't be
 * mapped. toModel builds the body from its type tag first, then resolves the delivery name and
 * copies the other fields, mapping quick answers and reactions one to one.
 */
package im.moria.app.core.host

import im.moria.app.model.Delivery
import im.moria.app.model.FileKind
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.model.QuickAnswer
import im.moria.app.protocol.ReactionCount
import kotlinx.serialization.Serializable

/**
 * Optional fields have defaults, so a record that lacks them still decodes, and missing lists
 * become empty model lists.
 */
@Serializable
data class MessageDto(
    val id: String,
    val conversationId: String,
    val senderId: String? = null,
    val body: BodyDto,
    val at: Long,
    val trigger: String? = null,
    val inReplyTo: String? = null,
    val tokensIn: Int? = null,
    val tokensOut: Int? = null,
    val options: List<QuickAnswerDto> = emptyList(),
    val choice: String? = null,
    val thread: String? = null,
    /** Name of a [Delivery] entry; unknown names map to [Delivery.Sent]. */
    val delivery: String = "Sent",
    val reactions: List<ReactionDto> = emptyList(),
) {
    /** Returns null for an unknown body type or a reference body without its id. */
    fun toModel(): Message? {
        // Type tags must match exactly, so "text" hits the else branch and yields null. Text or
        // Notice without text gets an empty string.
        val body = when (body.type) {
            "Text" -> MessageBody.Text(body.text ?: "")
            "Notice" -> MessageBody.Notice(body.text ?: "")
            "TaskRef" -> MessageBody.TaskRef(body.taskId ?: return null)
            "ApprovalRef" -> MessageBody.ApprovalRef(body.approvalId ?: return null)
            "File" -> {
                // Any other or missing kind, for example "audio", becomes FileKind.File.
                val kind = when (body.kind) {
                    "photo" -> FileKind.Photo
                    "video" -> FileKind.Video
                    "voice" -> FileKind.Voice
                    else -> FileKind.File
                }
                // Only name, mime and size get fallbacks. The remaining fields pass through as
                // given, possibly null.
                MessageBody.File(
                    kind,
                    body.name ?: "file",
                    body.mime ?: "application/octet-stream",
                    body.size ?: 0L,
                    body.durationMs,
                    body.transcript,
                    body.caption,
                    body.width, body.height, body.thumbnail,
                )
            }
            else -> return null
        }
        // Matching is case-sensitive, so "sent" also ends up as Delivery.Sent.
        val delivery = Delivery.entries.firstOrNull { it.name == delivery } ?: Delivery.Sent
        // Arguments are positional, so reordering them could silently swap same-typed fields such
        // as tokensIn and tokensOut.
        return Message(
            id,
            conversationId,
            senderId,
            body,
            at,
            trigger,
            inReplyTo,
            tokensIn,
            tokensOut,
            options.map { QuickAnswer(it.id, it.label, it.recommended) },
            choice,
            thread,
            delivery,
            reactions.map { ReactionCount(it.emoji, it.senders) },
        )
    }
}
