/*
 * Keeps the last crash in the device settings until it is reported or grows old, and remembers
 * whether the user has already been offered to report it. crashText and appLine build the text
 * that goes with a report.
 */
package im.moria.app.core

import java.time.Instant

/** The last crash, stored through the injected settings [get]/[put]. */
class CrashStore(
    private val get: (String) -> String?,
    private val put: (String, String) -> Unit,
) {
    /** A recorded crash and when it happened. */
    class Crash(val text: String, val at: Long)

    /** Keeps [text] as the current crash; a new crash is offered again. */
    fun record(text: String, now: Long) {
        put(TEXT, text.take(Reports.MAX_DETAILS))
        put(AT, now.toString())
        put(PROMPTED, "")
    }

    /** The recorded crash, or null when there is none or it is older than [MAX_AGE_MS]. */
    fun current(now: Long): Crash? {
        val text = get(TEXT)?.takeIf { it.isNotEmpty() } ?: return null
        val at = get(AT)?.toLongOrNull() ?: return null
        return if (now - at <= MAX_AGE_MS) Crash(text, at) else null
    }

    /** Forgets the crash, e.g. once it was reported. */
    fun clear() {
        put(TEXT, "")
        put(AT, "")
    }

    /** Whether to offer a report: there is a current crash and the offer wasn't dismissed. */
    fun shouldPrompt(now: Long): Boolean = current(now) != null && get(PROMPTED) != "yes"

    fun dismissPrompt() = put(PROMPTED, "yes")

    companion object {
        const val TEXT = "crash.text"
        const val AT = "crash.at"
        const val PROMPTED = "crash.prompted"

        /** A crash older than a week is not offered any more. */
        const val MAX_AGE_MS = 7 * 24 * 60 * 60_000L
    }
}

/** The app version, platform and OS version as one line. */
fun appLine(version: String, platform: String, osVersion: String): String =
    "Moria $version on $platform ($osVersion)"

/** A crash report's text: the app line, the time and the stack trace. */
fun crashText(t: Throwable, version: String, platform: String, osVersion: String, now: Long): String =
    appLine(version, platform, osVersion) + "\n" + Instant.ofEpochMilli(now) + "\n" + t.stackTraceToString()
