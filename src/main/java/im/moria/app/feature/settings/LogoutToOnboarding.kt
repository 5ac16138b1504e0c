/*
 * Flags the screen as busy, logs out through core, then closes the logout confirmation and asks
 * navigation to show Onboarding.
 */
package im.moria.app.feature.settings

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.nav.AppRequests
import im.moria.app.nav.Route

/** Logs out from core then returns the user to Onboarding. */
internal suspend fun logoutToOnboarding(
    busy: MutableState<Boolean>,
    core: MoriaCore,
    confirmLogout: MutableState<Boolean>,
) {
    busy.value = true
    // runCatching swallows any logout failure, so busy is always reset and navigation still
    // happens.
    runCatching { core.logout() }
    busy.value = false
    confirmLogout.value = false
    AppRequests.route.tryEmit(Route.Onboarding)
}
