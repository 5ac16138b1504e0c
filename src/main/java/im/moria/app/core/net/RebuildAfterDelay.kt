/*
 * Sleeps until 100 ms past the next expiry, then rebuilds the core while holding its lock.
 */
package im.moria.app.core.net

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/**
 * Waits until shortly after the next expiry, then rebuilds under [NetworkMoriaCore.lock].
 */
internal suspend fun NetworkMoriaCore.rebuildAfterDelay(nextExpiry: Ref.LongRef, now: Long) {
    // If the expiry has already passed, the delay is zero or negative and returns at once.
    delay(nextExpiry.element - now + 100)
    lock.withLock {
        rebuild()
    }
}
