/*
 * Marks the screen busy, deletes the account through core, then closes the delete confirmation and
 * requests the Onboarding route, or shows why the deletion failed.
 */
package im.moria.app.feature.settings

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.nav.AppRequests
import im.moria.app.nav.Route

/**
 * Deletes the account through core and returns the user to Onboarding; a failure stays on
 * Settings with its message in [failure].
 */
internal suspend fun deleteAccountToOnboarding(
    busy: MutableState<Boolean>,
    core: MoriaCore,
    confirmDelete: MutableState<Boolean>,
    failure: MutableState<String?>,
) {
    busy.value = true
    failure.value = null
    val failed = runCatching { core.deleteAccount() }.exceptionOrNull()
    busy.value = false
    // The dialog closes after busy is cleared, whether or not deletion succeeded.
    confirmDelete.value = false
    if (failed != null) failure.value = "Couldn't delete the account. " + plainError(failed)
    else AppRequests.route.tryEmit(Route.Onboarding)
}
