/*
 * Logs out, closes the sign-out confirmation and asks navigation to show onboarding.
 */
package im.moria.app.feature.settings

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.nav.AppRequests
import im.moria.app.nav.Route

/**
 * Confirm "Sign out": end the session, close the dialog and post the
 * onboarding route. A failed logout is ignored.
 */
suspend fun signOutToOnboarding(
    core: MoriaCore,
    confirmLogout: MutableState<Boolean>,
) {
    // runCatching swallows a logout failure, so the dialog still closes and the route is still
    // posted.
    runCatching { core.logout() }
    confirmLogout.value = false
    AppRequests.route.tryEmit(Route.Onboarding)
}
