/*
 * Unit-tests the crash store, daily usage counts, problem reports and beta requests against
 * in-memory settings and fake HTTP lambdas. Each test hands the helper a getter and setter backed
 * by a HashMap and, where sending is involved, a lambda that records the URL and body and returns
 * a chosen status. Time is passed in as plain milliseconds, so day boundaries come from multiples
 * of `day` rather than from the clock.
 */
package im.moria.app.core

import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Crash store, usage counts, problem reports and beta requests. */
class FeedbackTest {
    /**
     * Milliseconds in 24 hours; timestamps below are multiples of it, with 0 as the start of the
     * epoch.
     */
    private val day = 86_400_000L

    /**
     * Parses a request body; the cast throws if the body is not a JSON object, which fails the
     * test.
     */
    private fun json(s: String) = Json.parseToJsonElement(s) as JsonObject

    @Test
    fun crashStoreKeepsOfferAndForgets() {
        val settings = HashMap<String, String>()
        // The store reads and writes only through the map, so what it keeps lives as entries in
        // `settings`.
        val crashes = CrashStore(settings::get) { k, v -> settings[k] = v }
        assertNull(crashes.current(0))
        crashes.record(crashText(IllegalStateException("boom"), "1.0", "linux", "Linux 6", 0), 0)
        // One day after recording, the text still holds the version passed to crashText and the
        // exception's message.
        assertTrue(crashes.current(day)!!.text.let { "Moria 1.0" in it && "boom" in it })
        assertTrue(crashes.shouldPrompt(day))
        crashes.dismissPrompt()
        assertFalse(crashes.shouldPrompt(day))
        // At 8 days the record is no longer returned, so it ages out without clear being called.
        assertNull(crashes.current(8 * day))
        crashes.clear()
        assertNull(crashes.current(day))
    }

    @Test
    fun usageCountsOncePerDayUnlessOff() = runTest {
        val settings = HashMap<String, String>()
        val posts = mutableListOf<Pair<String, String>>()
        var status = 200
        // The post lambda records each call and returns whatever `status` holds at that moment, so
        // changing `status` below simulates the server's replies.
        val usage = UsageCounts(settings::get, { k, v -> settings[k] = v }) { url, body -> posts += url to body; status }
        assertTrue(usage.pingIfDue("https://dir.test/", "linux", "1.2 (beta)", 0))
        // day - 1 is still within the first day counted from 0, so no second ping goes out.
        assertFalse(usage.pingIfDue("https://dir.test/", "linux", "1.2 (beta)", day - 1))
        assertEquals("https://dir.test/v1/ping", posts.single().first)
        // The version loses its space and parentheses ("1.2 (beta)" becomes "1.2beta"), the day is
        // the date of time 0, and the trailing slash on the base is not doubled in the URL.
        assertEquals(mapOf("platform" to "linux", "version" to "1.2beta", "day" to "1970-01-01"),
            json(posts.single().second).mapValues { it.value.jsonPrimitive.content })
        status = 503
        // A 503 returns false, and the next call on the same day sends again and succeeds, so a
        // failed ping does not mark the day as done.
        assertFalse(usage.pingIfDue("https://dir.test", "linux", "1", day))
        status = 200
        assertTrue(usage.pingIfDue("https://dir.test", "linux", "1", day))
        // One success, one failure and one success make three posts.
        assertEquals(3, posts.size)
        usage.enabled = false
        // With counting off, or with a null base URL, nothing is posted even days later, so the
        // count stays at 3.
        assertFalse(usage.pingIfDue("https://dir.test", "linux", "1", 5 * day))
        assertFalse(usage.pingIfDue(null, "linux", "1", 6 * day))
        assertEquals(3, posts.size)
    }

    @Test
    fun reportPayloadAndReplies() = runTest {
        // The text is trimmed, the blank second argument is left out, and crashAttached sets the
        // kind to "crash".
        val p = json(Reports.payload("  it broke  ", " ", crashAttached = true, platform = "mac", version = "2.0"))
        assertEquals(mapOf("kind" to "crash", "text" to "it broke", "platform" to "mac", "version" to "2.0"),
            p.mapValues { it.value.jsonPrimitive.content })
        var url = ""
        // Sends through a fake that captures the URL and replies with the given status and body.
        suspend fun send(status: Int, body: String = "") =
            Reports.send("https://dir.test/", "{}") { u, _ -> url = u; status to body }
        // A 201 gives Sent with the id read from the JSON reply, posted to the reports path.
        assertEquals("r1", (send(201, """{"id":"r1"}""") as Reports.Result.Sent).id)
        assertEquals("https://dir.test/v1/reports", url)
        // 429, 413 and 500 each map to a different message for the user.
        assertTrue((send(429) as Reports.Result.Failed).message.startsWith("Too many reports"))
        assertEquals("The report wasn't accepted. Try making it shorter.", (send(413) as Reports.Result.Failed).message)
        assertTrue((send(500) as Reports.Result.Failed).message.startsWith("Moria couldn't take"))
        // A sender that throws becomes Failed instead of propagating.
        assertIs<Reports.Result.Failed>(Reports.send("https://dir.test", "{}") { _, _ -> error("offline") })
        // A null base URL fails with the demo message, whatever the sender would return.
        assertEquals("Reports can't be sent from the demo.",
            (Reports.send(null, "{}") { _, _ -> 200 to "" } as Reports.Result.Failed).message)
    }

    @Test
    fun betaRequestValidationPayloadAndReplies() = runTest {
        assertTrue(BetaRequests.isValidEmail(" ann@example.org "))
        // Refused shapes: no @, empty local part, no dot in the domain, trailing dot, a space, an
        // empty label and two @ signs.
        listOf("ann", "@example.org", "a@b", "a@b.", "a b@c.org", "a@b..org", "a@b@c.org").forEach {
            assertFalse(BetaRequests.isValidEmail(it), it)
        }
        // A platform that isn't covered gives no source.
        assertEquals("mac", BetaRequests.source(desktopUsagePlatform("Mac OS X")))
        assertNull(BetaRequests.source(desktopUsagePlatform("FreeBSD")))
        // The blank first argument is left out of the payload and the email is trimmed.
        assertEquals("""{"email":"a@b.org","source":"linux"}""", BetaRequests.payload("  ", " a@b.org ", "linux"))

        suspend fun send(status: Int) = BetaRequests.send("https://dir.test", "{}") { _, _ -> status to "" }
        // Unlike reports, a 204 with an empty body counts as Sent.
        assertEquals(BetaRequests.Result.Sent, send(204))
        assertTrue((send(429) as BetaRequests.Result.Failed).message.startsWith("Too many requests"))
        assertTrue((send(400) as BetaRequests.Result.Failed).message.startsWith("That email address"))
        assertTrue((send(502) as BetaRequests.Result.Failed).message.startsWith("Moria couldn't take"))
        assertTrue((BetaRequests.send("https://dir.test", "{}") { _, _ -> error("offline") } as BetaRequests.Result.Failed)
            .message.startsWith("Couldn't reach"))
        // DEMO is the message returned for a null base URL.
        assertEquals(BetaRequests.DEMO, (BetaRequests.send(null, "{}") { _, _ -> 200 to "" } as BetaRequests.Result.Failed).message)
    }
}
