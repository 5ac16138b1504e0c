/*
 * Shared settings for the network core: millisecond timeouts and poll intervals, user-facing error
 * texts, byte lengths, the task states still treated as open, and the stored keys tied to
 * rotation.
 */
package im.moria.app.core.net

import im.moria.app.model.TaskState
import kotlin.io.encoding.Base64

internal const val PUBLISH_TIMEOUT_MS = 20_000L

internal const val POLL_MS = 5_000L

internal const val NOT_CONNECTED = "Not connected yet. Check your connection and try again."

internal const val CHECK_FAILED = "Couldn't check your account"

internal const val KEY_BYTES = 32

internal const val FOLDER_BYTES = 4

/**
 * Divide a nanosecond reading by this to get milliseconds.
 */
internal const val NS_PER_MS = 1_000_000L

internal const val STUCK_MS = 600_000L

internal const val HEAL_MAX = 5000

// Returns null when the text is not valid Base64.
internal fun b64OrNull(s: String): ByteArray? = try {
    // Uses the standard alphabet, so URL-safe text fails here and yields null.
    Base64.Default.decode(s)
} catch (_: Throwable) {
    null
}

// Task states that still count as open.
internal val STILL_OPEN = setOf(TaskState.Open, TaskState.InProgress, TaskState.AwaitingApproval)

internal const val WINDOW = 200

internal val ROTATION_KEYS = listOf(
    "dbdir",
    "wallet.next",
    "dbkey.next",
    "dbdir.next",
    "rotation.dir",
    "rotation.cards",
)
