/*
 * Tests the link helpers and the call protocol. The link tests check the rules for accepting https
 * URLs, where URLs sit in free text, which labels they take and the MAX_LINKS cap. The call tests
 * feed a sequence of call messages through foldCalls and check the single history record it
 * builds. They then render that record as history lines at chosen times. Encoding, fallback text
 * and validateCall are checked last.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LinksAndCallsTest {
    /**
     * Turns JSON text into an element, so that parseLinks and validateLinks get their input the
     * way a decoded body gives it.
     */
    private fun links(s: String) = Json.parseToJsonElement(s)

    @Test fun linksValidateParseHostAndRanges() {
        assertTrue(isLinkUrl("https://docs.ex.com/a?b=1#c"))
        // Each rejected input is passed as the assertion message, so a failure names it: not
        // https, localhost, no host, a space, angle brackets, a non-ASCII host, or an overlong
        // host.
        for (bad in listOf(null, "http://ex.com", "https://localhost/x", "https:///path", "https://ex.com/a b", "https://ex.com/<x>",
            "https://bücher.de", "https://" + "a".repeat(2040) + ".com")) assertFalse(isLinkUrl(bad), bad)
        // linkHost lowercases the host and keeps the port.
        assertEquals("ex.com:8443", linkHost("https://Ex.COM:8443/x"))
        assertNull(linkHost("ftp://ex.com"))
        assertEquals(listOf(Link("https://a.io", "Docs"), Link("https://b.io")),
            parseLinks(links("""[{"url":"https://a.io","label":"Docs"},{"url":"https://b.io"}]""")))
        // One message is expected per bad entry, in entry order: the http URL, the repeated b.io,
        // the bare 1, and the null label.
        assertEquals(listOf("link url must be https with a host", "link urls must be unique", "a link must be an object",
            "link label must be 1..60 chars on one line"),
            validateLinks(links("""[{"url":"http://a.io"},{"url":"https://b.io"},{"url":"https://b.io"},1,{"url":"https://c.io","label":null}]""")))
        assertEquals(listOf("links must be 1..8 entries"), validateLinks(links("[]")))
        // A single object is not a links array, so parseLinks gives null instead of a one-item
        // list.
        assertNull(parseLinks(links("""{"url":"https://a.io"}""")))
        val text = "See https://ex.com/a). And (https://ex.com/b_(x)), ok."
        // Ranges are inclusive indices: "See " is 4 chars, so the 16-char URL spans 4..19. An
        // unmatched ")" after it is left out. Balanced parentheses inside b_(x) stay, giving
        // 28..47 for 20 chars.
        assertEquals(listOf(4..19 to "https://ex.com/a", 28..47 to "https://ex.com/b_(x)"), linkRanges(text))
    }

    @Test fun inlineLinksTakeLabelsAndMergeCapped() {
        val text = "Docs: https://a.io/x\n- Spec: https://b.io.\n[PR](https://c.io) and https://a.io/x again"
        // A "Docs:" prefix on the same line becomes the label, and the "- " list marker and the
        // trailing period are dropped. The [PR](url) form gives its label, and the second a.io/x
        // is not listed again.
        assertEquals(listOf(Link("https://a.io/x", "Docs"), Link("https://b.io", "Spec"), Link("https://c.io", "PR")), linksIn(text))
        assertEquals(emptyList(), linksIn(null))
        val own = listOf(Link("https://c.io", "Own"), Link("http://bad.io"))
        // The card's own links come first, and the http one is dropped. c.io keeps its own label
        // "Own" rather than "PR", and the links from the text follow.
        assertEquals(listOf("https://c.io" to "Own", "https://a.io/x" to "Docs", "https://b.io" to "Spec"),
            cardLinks(own, text).map { it.url to it.label })
        val many = (1..10).joinToString(" ") { "https://s$it.io" }
        // Ten URLs are cut down to MAX_LINKS by both functions.
        assertEquals(MAX_LINKS, cardLinks(null, many).size)
        assertEquals(MAX_LINKS, linksIn(many).size)
        // a.io already appears in the body, so it is not repeated. The others follow after a blank
        // line, as "Label: url" or a bare URL.
        assertEquals("see https://a.io\n\nDocs: https://b.io\nhttps://c.io",
            linksAsText("see https://a.io", listOf(Link("https://a.io"), Link("https://b.io", "Docs"), Link("https://c.io"))))
        assertEquals("https://c.io", linksAsText(null, listOf(Link("https://c.io"))))
    }

    private val callId = "A".repeat(22)
    private val key = "k".repeat(43)
    private val ann = "a".repeat(64)
    private val ben = "b".repeat(64)
    private val bot = "c".repeat(64)
    /**
     * Builds a v1 call body for the fixed 22-char callId, with the given fields added after it.
     */
    private fun call(json: String) = parseBody("""{"v":1,"callId":"$callId",$json}""")
    private fun m(id: String, sender: String, at: Long, json: String) = FoldInput(id, sender, at, call(json))

    @Test fun callsFoldIntoHistoryLines() {
        val invite = """"kind":"invite","media":"video","key":"$key","callerName":"Ann""""
        // The trace below follows the fold. The second invite does not replace the first, so
        // inviteHash stays "i". The bot's answer is skipped through the predicate, and Ben's
        // answer sets answeredAt 2000. Duration is (127000 − 2000) / 1000 = 125 s, not the 9 the
        // end message claims. The later "declined" end does not change the reason.
        val calls = foldCalls(listOf(
            m("i", ann, 1_000, invite),
            m("i2", ann, 1_500, invite),
            m("x", bot, 1_600, """"kind":"answer""""),
            m("a", ben, 2_000, """"kind":"answer""""),
            m("k", ben, 3_000, """"kind":"key","key":"${"n".repeat(43)}","keyIndex":1"""),
            m("e", ann, 127_000, """"kind":"end","reason":"ended","durationSec":9"""),
            m("e2", ben, 128_000, """"kind":"end","reason":"declined""""),
        )) { it == bot }
        val r = calls.single()
        assertEquals(listOf("i", ben, 2_000L, 125L, "ended", 1), listOf(r.inviteHash, r.answeredBy, r.answeredAt, r.durationSec, r.reason, r.keyIndex))
        assertEquals("n".repeat(43), r.key)
        assertEquals("ended", callStatus(r, 200_000))
        // 125 s shows as whole minutes, "2 min".
        assertEquals("Video call, 2 min", callLine(r, ann, 200_000))
        val ringing = r.copy(answeredAt = null, answeredBy = null, endedAt = null)
        // The invite was at 1000, so at 61000 the caller still sees "Calling…". One millisecond
        // later it becomes "No answer" for the caller and "Missed call" for anyone else.
        assertEquals("Calling…", callLine(ringing, ann, 61_000))
        assertEquals("No answer", callLine(ringing, ann, 61_001))
        assertEquals("Missed call", callLine(ringing, ben, 61_001))
        assertEquals("Call in progress", callLine(r.copy(endedAt = null), ben, 0))
        assertEquals("Call declined", callLine(r.copy(reason = "declined"), ben, 0))
        assertEquals("Call ended", callLine(r.copy(durationSec = null, media = "audio"), ben, 0))
        // A negative value is shown as 0 s, and 3725 s is 62 min 5 s, shown as "1 h 2 min".
        assertEquals(listOf("0 s", "59 s", "2 min", "1 h 2 min"), listOf(-5L, 59L, 125L, 3725L).map(::callDuration))
    }

    @Test fun callBodiesValidateAndEncode() {
        val e = encodeCall(call(""""kind":"end","reason":"ended","durationSec":125"""))
        assertTrue(isCallType(e.contentType))
        assertEquals("Call, 2 min", e.fallback)
        // Content keys come out sorted, not in input order.
        assertEquals("""{"callId":"$callId","durationSec":125,"kind":"end","reason":"ended","v":1}""", e.content.decodeToString())
        assertNull(encodeCall(call(""""kind":"answer"""")).fallback)
        // A blank callerName falls back to "Someone".
        assertEquals("Someone is video calling you", callFallback(call(""""kind":"invite","media":"video","callerName":" """")))
        assertEquals("Missed call", callFallback(call(""""kind":"end","reason":"busy"""")))
        assertTrue(callShouldPush(call(""""kind":"end","reason":"missed"""")))
        assertFalse(callShouldPush(call(""""kind":"end","reason":"ended"""")))
        assertEquals("call-$callId", callRoom(callId))
        // Every failed rule is reported, not just the first.
        assertEquals(listOf("v must be 1", "callId must be 22 chars base64url", "kind is unknown"), validateCall(parseBody("""{"callId":"x"}""")))
        assertEquals(listOf("key is required for invite", "reason is not allowed for invite", "media must be audio or video",
            "callerName must be 1..64 chars, one line", "keyIndex must be an integer 0..15", "reason is unknown"),
            validateCall(call(""""kind":"invite","media":"fax","callerName":"A\nB","keyIndex":16,"reason":"gone"""")))
        assertEquals(listOf("durationSec must be an integer 0..86400", "durationSec goes only with reason ended"),
            validateCall(call(""""kind":"end","reason":"missed","durationSec":1.5""")))
        // An invalid body makes encodeCall throw instead of returning a result.
        assertFailsWith<InvalidAgentMessage> { encodeCall(call(""""kind":"key"""")) }
    }
}
