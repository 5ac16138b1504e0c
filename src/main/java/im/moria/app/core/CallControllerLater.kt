/*
 * Runs a block after a delay, where only the wait can be cancelled.
 */
package im.moria.app.core

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** After [ms], run [block] in a NonCancellable context so it completes even if the caller is cancelled
 * meanwhile; the delay itself stays cancellable. */
internal suspend fun CallController.laterDelayed(ms: Long, block: suspend () -> Unit) {
    // If cancelled during this wait, delay throws and block never runs.
    delay(ms)
    withContext(NonCancellable) { block() }
}
