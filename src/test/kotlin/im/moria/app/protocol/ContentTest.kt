/*
 * Tests the small content types: presence signals, reaction events folded into per-message counts,
 * strict reaction bodies, profile fields checked one by one, host control requests and replies,
 * and file messages with their limits. Parsers return null, or drop just the bad field, instead of
 * throwing, and encoders write keys in a fixed order the tests compare byte for byte.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ContentTest {
    @Test fun presenceSignals() {
        // queued 150 comes back as 99, so the parser clamps it instead of rejecting the signal.
        assertEquals(Presence("typing", 5000, "working", 77, 99),
            parsePresence("""{"v":1,"state":"typing","ttlMs":5000,"stage":"working","startedAt":77,"queued":150}"""))
        // With no ttlMs the default applies; none of stage, startedAt (-1) or the string queued
        // survive, yet the signal itself is kept.
        assertEquals(Presence("idle", PRESENCE_TTL_MS),
            parsePresence("""{"v":1,"state":"idle","stage":"working","startedAt":-1,"queued":"3"}"""))
        // Each of these is rejected whole: ttl 45000, a string ttl, v 2, an unknown state, a
        // non-object, truncated JSON.
        for (bad in listOf("""{"v":1,"state":"typing","ttlMs":45000}""", """{"v":1,"state":"typing","ttlMs":"5000"}""",
            """{"v":2,"state":"typing"}""", """{"v":1,"state":"away"}""", "[]", "{")) assertNull(parsePresence(bad), bad)
        assertEquals("presence", ContentTypePresence.typeId)
    }

    @Test fun reactionsFoldPerMessage() {
        val a = "a"; val b = "b"
        fun ev(id: String, sender: String, at: Long, ref: String, emoji: String, add: Boolean = true) =
            ReactionEvent(id, sender, at, Reaction(ref, emoji, add))
        // The input is out of order. For a (👍) add at 1, remove at 3 and add at 4 leave the
        // reaction on; ❤ (add at 0, removed at 6) and 👀 on m2 vanish. Event 9 has no reaction and
        // is skipped.
        val folded = foldReactions(listOf(
            ev("4", a, 4, "m1", "👍"), ev("1", a, 1, "m1", "👍"), ev("2", b, 2, "m1", "👍"), ev("3", a, 3, "m1", "👍", add = false),
            ev("5", b, 5, "m1", "🎉"), ev("0", b, 0, "m1", "❤"), ev("6", b, 6, "m1", "❤", add = false),
            ev("7", a, 7, "m2", "👀"), ev("8", a, 8, "m2", "👀", add = false), ReactionEvent("9", a, 9, null),
        ))
        // m2 has nothing left and gets no entry. Reactors are listed as b, then a, matching b's
        // add at 2 coming before a's surviving add at 4.
        assertEquals(mapOf("m1" to listOf(ReactionCount("👍", listOf(b, a)), ReactionCount("🎉", listOf(b)))), folded)
    }

    @Test fun reactionBodiesAreStrict() {
        val r = Reaction("msg-1", "👍", add = false)
        // add = false is written as "remove", with keys sorted.
        assertEquals("""{"action":"remove","emoji":"👍","ref":"msg-1","v":1}""", encodeReaction(r))
        assertEquals(r, parseReaction(encodeReaction(r)))
        // Rejected: trailing space in the emoji, empty ref, unknown action, v as 1.0 or "1", a
        // 33-character emoji, and non-JSON.
        for (bad in listOf("""{"action":"add","emoji":"👍 ","ref":"m","v":1}""", """{"action":"add","emoji":"👍","ref":"","v":1}""",
            """{"action":"toggle","emoji":"👍","ref":"m","v":1}""", """{"action":"add","emoji":"👍","ref":"m","v":1.0}""",
            """{"action":"add","emoji":"👍","ref":"m","v":"1"}""", """{"action":"add","emoji":"${"x".repeat(33)}","ref":"m","v":1}""",
            "nope")) assertNull(parseReaction(bad), bad)
    }

    /**
     * Stubs: only "QUJD" decodes, to three bytes, and sha returns "h" plus the byte count, so a
     * photo whose data is QUJD matches the hash "h3".
     */
    private val sha = { b: ByteArray -> "h" + b.size }
    private val b64 = { s: String -> if (s == "QUJD") "ABC".encodeToByteArray() else null }

    @Test fun profilesRoundTrip() {
        val p = ProfileFields(rev = 3, name = "Ann", about = "Hi", pronouns = "she/her", timeZone = "America/Argentina/Buenos_Aires",
            links = listOf(ProfileLink("https://ann.dev", "Site"), ProfileLink("https://x.io")), status = ProfileStatus("Away", until = 99),
            photo = ProfilePhoto("image/jpeg", "QUJD", "h3"), public = true)
        val s = encodeProfile(p)
        // Profiles keep a fixed field order starting v, rev, name, not sorted keys.
        assertTrue(s.startsWith("""{"v":1,"rev":3,"name":"Ann","about":"Hi","pronouns":"she/her","timeZone":"""))
        assertEquals(p, readProfile(s, sha, b64))
        val removed = ProfileFields(rev = 4, photoRemoved = true)
        // photoRemoved is carried as an explicit photo: null.
        assertEquals("""{"v":1,"rev":4,"photo":null}""", encodeProfile(removed))
        assertEquals(removed, readProfile(encodeProfile(removed), sha, b64))
    }

    @Test fun profileFieldsAreCheckedOneByOne() {
        // Every field here is bad on its own: a 65-character name after trimming, 281-character
        // about, a time zone with a space, an http link, a 41-character label, 81-character status
        // text, a hash that doesn't match, and public as a string. Each is dropped alone, leaving
        // rev and the https link without its label.
        val p = readProfile("""{"v":1,"rev":1,"name":"  ${"n".repeat(65)} ","about":"${"a".repeat(281)}","timeZone":"America/New York",
            "links":[{"url":"http://x.io"},{"url":"https://y.io","label":"${"l".repeat(41)}"}],"status":{"text":"${"s".repeat(81)}","until":1},
            "photo":{"mime":"image/jpeg","data":"QUJD","sha256":"wrong"},"public":"yes"}""", sha, b64)
        assertEquals(ProfileFields(rev = 1, links = listOf(ProfileLink("https://y.io", null))), p)
        assertEquals(ProfileFields(rev = 1, name = "Ann", links = emptyList()),
            readProfile("""{"v":1,"rev":1,"name":"  Ann ","links":[],"photo":{"mime":"image/png","data":"QUJD","sha256":"h3"}}""", sha, b64))
        // Four links drop the links field while the rest of the profile is kept.
        assertNull(readProfile("""{"v":1,"rev":1,"links":[1,2,3,4]}""", sha, b64)?.links)
        // A bad rev or v, a non-object or broken JSON rejects the whole profile.
        for (bad in listOf("""{"v":1,"rev":"1"}""", """{"v":1,"rev":1.5}""", """{"v":2,"rev":1}""", "[]", "{"))
            assertNull(readProfile(bad, sha, b64), bad)
    }

    @Test fun hostControlRequestsAndReplies() {
        // Requests carry no fallback text, and args keys are sorted.
        val e = encodeHostControlRequest("r1", "agent.set", mapOf("name" to "bot", "model" to "m"))
        assertEquals(ContentTypeHostControl, e.contentType)
        assertNull(e.fallback)
        assertEquals("""{"args":{"model":"m","name":"bot"},"cmd":"agent.set","id":"r1","kind":"request","v":1}""", e.content.decodeToString())
        // Missing args and an empty args object both leave the key out.
        assertEquals("""{"cmd":"restart","id":"r2","kind":"request","v":1}""", encodeHostControlRequest("r2", "restart").content.decodeToString())
        assertEquals("""{"cmd":"x","id":"r3","kind":"request","v":1}""",
            encodeHostControlRequest("r3", "x", buildJsonObject { }).content.decodeToString())

        // Card entries with a non-string name or that are not objects are skipped.
        val reply = parseHostReply("""{"kind":"response","id":"r1","ok":true,"result":{"cards":[{"name":"bot","message":"m"},{"name":1},"x"]}}""")!!
        assertEquals(listOf("r1", true, null), listOf(reply.id, reply.ok, reply.error))
        assertEquals(listOf(CardToSign("bot", "m")), parseCardsToSign(reply.result))
        assertEquals(HostReply("r2", false, null, "busy"), parseHostReply("""{"kind":"response","id":"r2","ok":false,"error":"busy"}"""))
        // Rejected: kind request, missing id, missing ok, non-JSON.
        for (bad in listOf("""{"kind":"request","id":"r","ok":true}""", """{"kind":"response","ok":true}""",
            """{"kind":"response","id":"r"}""", "oops")) assertNull(parseHostReply(bad), bad)
        assertEquals(emptyList(), parseCardsToSign(JsonPrimitive(1)))
        // A refusal without an error gets "refused"; one without a name is skipped.
        assertEquals(CardsSigned(listOf("a"), mapOf("b" to "refused", "c" to "bad key")),
            parseCardsSigned(Json.parseToJsonElement("""{"updated":["a"],"refused":[{"name":"b"},{"name":"c","error":"bad key"},{"error":"x"}]}""")))
        assertEquals(CardsSigned(emptyList(), emptyMap()), parseCardsSigned(null))
    }

    /**
     * Valid fixture: sha256 and key have 64 lower-case hex characters, nonce has 24.
     */
    private val file = FileMessage(kind = "photo", url = "https://files.ex.com/1", size = 10, sha256 = "a".repeat(64),
        key = "b".repeat(64), nonce = "c".repeat(24), mime = "image/jpeg", name = "cat.jpg", width = 4, caption = "Cat")

    @Test fun fileMessagesRoundTrip() {
        val s = encodeFileMessage(file)
        assertTrue(s.startsWith("""{"v":1,"kind":"photo","""))
        // Optional fields that are unset are left out, not written as null.
        assertFalse("null" in s)
        assertEquals(file, parseFileMessage(s))
        // Plain http is accepted for this localhost URL, while the http URL on another host at 508
        // is refused.
        assertEquals(file.copy(url = "http://localhost:8080/f"), parseFileMessage(encodeFileMessage(file.copy(url = "http://localhost:8080/f"))))
        assertEquals(listOf("Sent a photo", "Sent a video", "Sent a voice message", "Sent a file: cat.jpg"),
            listOf("photo", "video", "voice", "file").map { fileFallback(file.copy(kind = it)) })
    }

    @Test fun fileMessagesOutOfRangeAreRejected() {
        // Each copy breaks a single rule; encoding still writes it, but parsing the result gives
        // null.
        for (bad in listOf(file.copy(v = 2), file.copy(kind = "gif"), file.copy(url = "http://files.ex.com/1"), file.copy(size = 0),
            file.copy(size = 26_214_417), file.copy(sha256 = "A".repeat(64)), file.copy(nonce = "c"), file.copy(name = ""),
            file.copy(caption = "c".repeat(4001)))) assertNull(parseFileMessage(encodeFileMessage(bad)), bad.toString())
        assertNull(parseFileMessage("""{"kind":"photo"}"""))
        // A 33,001-character thumbnail fails validFile.
        assertFalse(validFile(file.copy(thumbnail = "t".repeat(33_001))))
    }
}
