/*
 * Removes a person through the core, then leaves the screen on success or shows the returned
 * message.
 */
package im.moria.app.feature.people

import androidx.compose.runtime.MutableState

import im.moria.app.core.MoriaCore
import im.moria.app.model.Person
import im.moria.app.nav.Navigator

internal suspend fun deletePerson(
    core: MoriaCore,
    p: Person,
    nav: Navigator,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
) {
    busy.value = true; failure.value = null
    // removePerson yields an error message, or null on success
    val err = core.removePerson(p.id)
    // Busy is cleared before either navigating or reporting.
    busy.value = false
    // Null means success, so the current screen is popped.
    if (err == null) nav.pop() else failure.value = err
}
