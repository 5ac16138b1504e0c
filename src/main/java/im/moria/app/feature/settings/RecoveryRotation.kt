/*
 * Runs a recovery-key rotation and tracks its progress in three Compose states. The dialog can
 * show a spinner while it runs, then either the new result or a readable error.
 */
package im.moria.app.feature.settings

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.core.RotationFailed
import im.moria.app.core.RotationResult
import im.moria.app.core.plainError

/**
 * Generate and install a fresh recovery key, tracking the call's outcome into
 * the dialog's state: `busy` while it runs, the result in `done`, or a plain
 * message in `failed`.
 */
suspend fun runRecoveryRotation(
    core: MoriaCore,
    busy: MutableState<Boolean>,
    failed: MutableState<String?>,
    done: MutableState<RotationResult?>,
) {
    busy.value = true
    // Cleared before the call so that a message from an earlier attempt doesn't stay next to a new
    // outcome.
    failed.value = null
    try {
        done.value = core.rotateRecoveryKey()
    } catch (e: RotationFailed) {
        failed.value = plainError(e)
    } catch (e: Exception) {
        failed.value = plainError(e)
    }
    // Both catch branches fall through to here, so busy drops whether the rotation succeeded or
    // failed.
    busy.value = false
}
