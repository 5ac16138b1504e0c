/*
 * Builds call history from call messages and turns each record into a status and a chat line.
 * foldCalls keeps only messages that validateCall accepts, creates a record from the first
 * eligible invite for each call id, and then mutates that record in place through applyToCall.
 * Records keep first-invite order. callStatus and callLine read finished records against a given
 * clock time.
 */
package im.moria.app.protocol

private const val MS_PER_SEC = 1000L

/**
 * Fold validated call messages into per-call records, oldest first. Pure.
 *
 * The first invite for a call id from a non-agent sender creates the record; later invites for that id
 * are ignored. Answer, end and key messages only apply to a known call that has not ended yet, and
 * messages from agent senders are ignored entirely.
 */
fun foldCalls(msgs: List<FoldInput>, isAgent: (String) -> Boolean = { false }): List<CallRecord> {
    val calls = LinkedHashMap<String, CallRecord>()
    // The `!!` reads of callId, media and key below rely on validateCall having returned no
    // errors.
    for (m in msgs.filter { validateCall(it.body).isEmpty() }) {
        val id = m.body.str("callId")!!
        val rec = calls[id]
        if (m.body.kind == "invite") {
            // An agent's invite creates nothing, so a later non-agent invite for the same id can
            // still create the record.
            if (rec == null && !isAgent(m.sender)) {
                calls[id] = inviteRecord(m)
            }
            continue
        }
        if (rec == null || rec.endedAt != null) continue // orphan signal, or already ended: first end wins
        if (isAgent(m.sender)) continue
        applyToCall(rec, m)
    }
    return calls.values.toList()
}

/**
 * keyIndex falls back to 0 when it is absent, and the invite message's id becomes inviteHash.
 */
private fun inviteRecord(m: FoldInput): CallRecord = CallRecord(
    callId = m.body.str("callId")!!,
    caller = m.sender,
    media = m.body.str("media")!!,
    startedAt = m.sentAt,
    inviteHash = m.id,
    key = m.body.str("key")!!,
    keyIndex = m.body.int("keyIndex") ?: 0,
)

private fun applyToCall(rec: CallRecord, m: FoldInput) {
    val b = m.body
    // answeredBy is null until an answer arrives, so before then only the caller counts as in the
    // call.
    val inCall = m.sender == rec.caller || m.sender == rec.answeredBy
    when (b.kind) {
        "answer" -> if (m.sender != rec.caller && rec.answeredAt == null) { // first callee answer wins
            rec.answeredAt = m.sentAt
            rec.answeredBy = m.sender
        }
        "end" -> if (rec.answeredBy == null || inCall) {
            rec.endedAt = m.sentAt; rec.endedBy = m.sender; rec.reason = b.str("reason")
            // Measured from the answer when known, otherwise the sender's claimed durationSec.
            rec.durationSec = rec.answeredAt?.let { ((m.sentAt - it) / MS_PER_SEC).coerceAtLeast(0) }
                ?: b.long("durationSec")
        }
        "key" -> if (inCall) { rec.key = b.str("key")!!; rec.keyIndex = b.int("keyIndex") ?: 0 }
    }
}

/**
 * The user's liveness presentation. A declined call is its own status; an unanswered call counts as
 * missed once it has rung for a minute.
 */
fun callStatus(r: CallRecord, now: Long): String = when {
    r.endedAt != null -> when {
        r.reason == "declined" -> "declined"
        r.answeredAt == null -> "missed"
        else -> "ended"
    }
    r.answeredAt != null -> "connected"
    // The check is strictly greater than 60_000 ms, so at exactly one minute the call still shows
    // as ringing.
    now - r.startedAt > CALL_STALE_MS -> "missed"
    else -> "ringing"
}

/** Call-record chat line. */
fun callLine(r: CallRecord, me: String, now: Long): String = when (callStatus(r, now)) {
    "declined" -> "Call declined"
    "missed" -> if (r.caller == me) "No answer" else "Missed call"
    "connected" -> "Call in progress"
    "ringing" -> "Calling…"
    else -> {
        // Only the "ended" status reaches this branch.
        val what = if (r.media == "video") "Video call" else "Call"
        r.durationSec?.let { "$what, ${callDuration(it)}" } ?: "Call ended"
    }
}

/** One call as folded from its messages; the mutable fields change as answer, key and end arrive. */
data class CallRecord(
    val callId: String,
    val caller: String,
    val media: String,
    val startedAt: Long,
    val inviteHash: String,
    var key: String,
    var keyIndex: Int,
    var answeredAt: Long? = null,
    var answeredBy: String? = null,
    var endedAt: Long? = null,
    var endedBy: String? = null,
    var reason: String? = null,
    var durationSec: Long? = null,
)
