/*
 * Flags the screen as busy, logs out through core, then closes the logout confirmation and asks
 * navigation to show Onboarding, or shows why the logout failed.
 */
package im.moria.app.feature.settings

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.nav.AppRequests
import im.moria.app.nav.Route

/** Logs out from core then returns the user to Onboarding; a failure stays with its message. */
internal suspend fun logoutToOnboarding(
    busy: MutableState<Boolean>,
    core: MoriaCore,
    confirmLogout: MutableState<Boolean>,
    failure: MutableState<String?>,
) {
    busy.value = true
    failure.value = null
    // runCatching keeps a logout failure from escaping, so busy is always reset; only a logout
    // that worked leads to Onboarding.
    val failed = runCatching { core.logout() }.exceptionOrNull()
    busy.value = false
    confirmLogout.value = false
    if (failed != null) failure.value = "Couldn't log out. " + plainError(failed)
    else AppRequests.route.tryEmit(Route.Onboarding)
}
