/*
 * Runs one recovery-key login for onboarding, holding busy true around it and turning the outcome
 * into either onRestored or a message in error.
 */
package im.moria.app.feature.onboarding

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.core.Recovery
import im.moria.app.core.plainError

/** Restores the account from the entered recovery words. A failure is shown in [error]; on success
 * [onRestored] is called. */
internal suspend fun restoreFromRecovery(
    busy: MutableState<Boolean>,
    words: MutableState<String>,
    name: MutableState<String>,
    error: MutableState<String?>,
    core: MoriaCore,
    onRestored: () -> Unit,
) {
    busy.value = true
    // Cleared first, so a message from an earlier attempt never stands for this one.
    error.value = null
    val ok = try {
        core.loginWithRecovery(Recovery.parse(words.value), name.value)
    } catch (e: Throwable) {
        error.value = "Couldn't restore. ${plainError(e)}"
        false
    }
    busy.value = false
    // A false result without an exception falls through to the invalid-key text; an exception has
    // already set error, so that text is skipped.
    if (ok) onRestored()
    else if (error.value == null) error.value =
        "That's not a valid recovery key. Check the words and their order."
}
