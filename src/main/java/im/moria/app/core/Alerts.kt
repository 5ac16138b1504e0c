/*
 * Compares two workspace snapshots and turns what is new in the later one into alerts: first new
 * messages from others, then new pending approvals. A rule string from mode, looked up per
 * conversation, decides delivery: "off" mutes the conversation, "mentions" keeps only messages
 * meant for me, and any other value alerts on every message. The open conversation is always
 * skipped, and with no earlier snapshot or no current user nothing alerts.
 */
package im.moria.app.core

import im.moria.app.model.ApprovalStatus
import im.moria.app.model.ConversationKind
import im.moria.app.model.FileKind
import im.moria.app.model.MessageBody
import im.moria.app.model.WorkspaceState

/** Alerts for what is new in [next] since [prev], skipping the conversation being looked at and muted ones. */
fun alertsFor(
    prev: WorkspaceState?,
    next: WorkspaceState,
    looking: String?,
    mode: (String) -> String,
): List<Alert> {
    prev ?: return emptyList() // no earlier state, so nothing counts as new
    val me = next.me ?: return emptyList()
    val out = mutableListOf<Alert>()
    // Lowercased so that mentions match in any case; a blank handle turns mention matching off.
    val myHandle = me.handle.takeIf { it.isNotBlank() }?.lowercase()
    for (c in next.conversations) {
        if (c.id == looking) continue // already open
        val rule = mode(c.id)
        if (rule == "off") continue

        // Message ids already present in the previous snapshot; only ids missing from it count as
        // new.
        val before = prev.messages[c.id].orEmpty().mapTo(HashSet()) { it.id }
        // My messages in this conversation, so a threaded reply to one of them reads as for me.
        val mine = next.messages[c.id].orEmpty().filter { it.senderId == me.id }.mapTo(HashSet()) { it.id }
        for (m in next.messages[c.id].orEmpty()) {
            // Skips messages already seen, messages with no sender, and my own.
            if (m.id in before || m.senderId == null || m.senderId == me.id) continue
            val body = m.body
            val text = when (body) {
                is MessageBody.Text -> body.text
                is MessageBody.File -> when (body.kind) {
                    FileKind.Photo -> "Photo"
                    FileKind.Video -> "Video"
                    FileKind.Voice -> "Voice message"
                    else -> "File: ${body.name}"
                }
                else -> continue // other bodies don't alert
            }
            if (text.isBlank()) continue
            // For example, the handle Ana becomes ana, so "hi @ANA" matches; every DM message and
            // every reply to one of my messages also counts.
            val forMe = c.kind == ConversationKind.Dm
                || (myHandle != null && text.lowercase().contains("@$myHandle"))
                || m.inReplyTo in mine
            if (rule == "mentions" && !forMe) continue
            val sender = next.nameOf(m.senderId)
            // The m: and a: prefixes keep message and approval alert ids apart, and the text is
            // cut to 200 characters.
            out += Alert("m:${m.id}", c.id,
                if (c.kind == ConversationKind.Dm) sender else "$sender in ${c.title}",
                text.take(200))
        }
    }
    // New pending approvals alert unless their conversation is open or muted, even in mentions-only mode.
    val seenApprovals = prev.approvals.mapTo(HashSet()) { it.id }
    for (a in next.approvals) {
        if (a.id !in seenApprovals && a.status == ApprovalStatus.Pending
            && a.conversationId != looking && mode(a.conversationId) != "off") {
            out += Alert("a:${a.id}", a.conversationId,
                "Approval needed: ${next.nameOf(a.agentId)}", a.action.take(200))
        }
    }
    return out
}

/** One notification: [id] is "m:<message>" or "a:<approval>", so the same event never alerts twice. */
data class Alert(val id: String, val conversationId: String, val title: String, val body: String)
