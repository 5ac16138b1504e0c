/*
 * Marks the screen busy, deletes the account through core, then closes the delete confirmation and
 * requests the Onboarding route.
 */
package im.moria.app.feature.settings

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.nav.AppRequests
import im.moria.app.nav.Route

/**
 * Deletes the account through core, ignoring any failure, and returns the user to Onboarding.
 */
internal suspend fun deleteAccountToOnboarding(
    busy: MutableState<Boolean>,
    core: MoriaCore,
    confirmDelete: MutableState<Boolean>,
) {
    busy.value = true
    runCatching { core.deleteAccount() }
    busy.value = false
    // The dialog closes after busy is cleared, whether or not deletion succeeded.
    confirmDelete.value = false
    AppRequests.route.tryEmit(Route.Onboarding)
}
