/*
 * Sends at most one anonymous ping per UTC day, using two injected string callbacks as a key-value
 * store for the opt-out flag and the last day pinged. pingIfDue reads both, builds the body with
 * payload and the day from utcDay, posts it, and records the day afterwards. The stored day is
 * what turns repeated calls on the same day into no-ops.
 */
package im.moria.app.core

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Anonymous usage counts: at most one POST per UTC day, carrying
 * platform, version and the calendar date. No identifiers are sent.
 * The setting is on unless the user has switched it off.
 */
class UsageCounts(
    private val get: (String) -> String?,
    private val put: (String, String) -> Unit,
    /** POST (url, body) → status. */
    private val post: suspend (url: String, body: String) -> Int,
) {
    /** On unless the user has switched it off. */
    var enabled: Boolean
        get() = get(SETTING) != "off"
        set(value) = put(SETTING, if (value) "on" else "off")

    /**
     * Send today's ping unless disabled or already sent for this UTC
     * day. Returns whether the ping got a 2xx response. The day is
     * recorded for any status below 500, but not on 5xx or when the
     * post throws, so a later attempt the same day can try again.
     */
    suspend fun pingIfDue(
        directory: String?,
        platform: String,
        version: String,
        now: Long,
    ): Boolean {
        // Any stored value other than "off", including no value at all, counts as enabled.
        if (directory == null || !enabled) return false
        val day = utcDay(now)
        if (get(LAST) == day) return false
        val status = post("${directory.trimEnd('/')}/v1/ping", payload(platform, version, day))
        // A 4xx is recorded too, so a rejected ping is not retried until the next day.
        if (status < 500) put(LAST, day)
        return status in 200..299
    }

    companion object {
        const val SETTING = "usage.counts"
        const val LAST = "usage.lastPing"

        /** Platform, version and calendar day, nothing else. The version
         *  keeps only ASCII letters and digits and ".+-", at most 32
         *  characters; if nothing survives it is sent as "dev". */
        fun payload(platform: String, version: String, day: String): String {
            // isLetterOrDigit also accepts non-ASCII letters, hence the extra range check; for
            // example "1.2 (beta)" becomes "1.2beta".
            val safe = version.filter { (it.isLetterOrDigit() && it < '\u0080') || it in ".+-" }.take(32)
            return buildJsonObject {
                put("platform", platform)
                put("version", if (safe.isEmpty()) "dev" else safe)
                put("day", day)
            }.toString()
        }

        /** UTC calendar date for a millisecond timestamp, "YYYY-MM-DD". */
        fun utcDay(millis: Long): String {
            // Days since 1970 are shifted so that day zero falls on 1 March of year 0, which puts
            // each leap day at the end of its year. Tracing millis 0: z 719468, era 4, doe 135080,
            // yoe 369, doy 306, mp 10, giving 1970-01-01.
            var z = floorDiv(millis, 86_400_000L) + 719_468
            val era = floorDiv(z, 146_097L)
            val doe = z - era * 146_097
            val yoe = (doe - doe / 1460 + doe / 36_524 - doe / 146_096) / 365
            val y = yoe + era * 400
            val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
            val mp = (5 * doy + 2) / 153
            val d = doy - (153 * mp + 2) / 5 + 1
            // Months are counted from March, so mp 10 and 11 are January and February, which
            // belong to the following year.
            val m = if (mp < 10) mp + 3 else mp - 9
            val year = y + if (m <= 2) 1 else 0
            fun Long.p() = toString().padStart(2, '0')
            return "$year-${m.p()}-${d.p()}"
        }

        /**
         * Rounds toward negative infinity so times before 1970 land on the right day; -1 ms gives
         * day -1, which is 1969-12-31.
         */
        private fun floorDiv(a: Long, b: Long): Long =
            if (a < 0 && a % b != 0L) a / b - 1 else a / b
    }
}
