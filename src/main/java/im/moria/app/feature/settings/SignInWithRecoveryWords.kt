/*
 * Turns the typed recovery words into a sign-in attempt and marks busy while it runs. Either kind
 * of failure ends up as readable text in error.
 */
package im.moria.app.feature.settings

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.core.Recovery
import im.moria.app.core.plainError

/**
 * Signs in again with the typed recovery words. A failed call or a
 * wrong-words answer leaves a plain message in `error`.
 */
suspend fun signInWithRecoveryWords(
    core: MoriaCore,
    busy: MutableState<Boolean>,
    words: MutableState<String>,
    error: MutableState<String?>,
) {
    busy.value = true
    // Cleared first, so a message from an earlier attempt never stands for this one.
    error.value = null
    // A throw from either Recovery.parse or signInAgain is caught here and reported as a failed
    // sign-in.
    val signedIn =
        runCatching { core.signInAgain(Recovery.parse(words.value)) }
            .getOrElse {
                error.value = "Couldn't sign in. ${plainError(it)}"
                // A thrown failure counts as not signed in, and its message is already set.
                false
            }
    busy.value = false
    // A thrown failure has already set error, so the wrong-words text only appears when no error
    // message is present.
    if (!signedIn && error.value == null) {
        error.value = "These words don't open this account. Check the words and their order."
    }
}
