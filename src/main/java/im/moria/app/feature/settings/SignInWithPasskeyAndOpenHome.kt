/*
 * Runs passkey sign-in with the busy flag set, shows any thrown error as plain text, and on
 * success replaces the whole navigation stack with the home route.
 */
package im.moria.app.feature.settings

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route

internal suspend fun signInWithPasskeyAndOpenHome(
    nav: Navigator,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    core: MoriaCore,
) {
    busy.value = true
    error.value = null
    // A thrown error turns into false, so busy still clears and no navigation happens.
    val ok = runCatching { core.signInWithPasskey() }
        .getOrElse { e ->
            error.value = e.plainError()
            false
        }
    busy.value = false
    if (ok) nav.replaceAll(Route.Home)
}
