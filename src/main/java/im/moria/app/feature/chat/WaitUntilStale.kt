/*
 * Ticks every 250 ms, publishing the current time to the shared state, and returns at the first
 * tick at least five minutes after since.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.MutableState

import im.moria.app.nowMillis

import kotlinx.coroutines.delay

/**
 * Refreshes [now] every 250 ms and returns once [since] is at least five minutes old.
 */
internal suspend fun waitUntilStale(
    since: Long,
    now: MutableState<Long>,
) {
    while (true) {
        delay(250L)
        now.value = nowMillis()
        if (now.value - since >= 300_000L) return
    }
}
