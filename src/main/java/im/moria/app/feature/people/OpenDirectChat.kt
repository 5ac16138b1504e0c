/*
 * Opens a direct chat with a person, setting busy and failure state around the attempt.
 */
package im.moria.app.feature.people

import androidx.compose.runtime.MutableState

import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.Person
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route

internal suspend fun openDirectChat(
    busy: MutableState<Boolean>, failure: MutableState<String?>,
    nav: Navigator, core: MoriaCore, p: Person, twoPane: Boolean,
) {
    // Clears any earlier failure so only this attempt's outcome shows.
    busy.value = true; failure.value = null
    try {
        nav.open(Route.Chat(core.openDm(p.id)), twoPane)
    } catch (t: Throwable) {
        // Every throwable is caught, so a failure becomes a message instead of leaving the
        // coroutine.
        failure.value = "Couldn't open a direct chat. " + plainError(t)
    }
    // Reached after success or a caught failure, so busy is reset either way.
    busy.value = false
}
