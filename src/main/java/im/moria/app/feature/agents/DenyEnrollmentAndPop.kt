/*
 * Denies an enrollment request through the core and then pops, with no busy state; a failure stays
 * with its message.
 */
package im.moria.app.feature.agents

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.EnrollmentRequest
import im.moria.app.nav.Navigator

// Deny (decline) a request, then go back to the list.
internal suspend fun denyEnrollmentAndPop(
    core: MoriaCore,
    req: EnrollmentRequest,
    nav: Navigator,
    failure: MutableState<String?>,
) {
    failure.value = null
    try {
        core.denyEnrollment(req.id)
    } catch (t: Throwable) {
        failure.value = "Couldn't deny it. " + plainError(t)
        return
    }
    // Reached only after denyEnrollment returns.
    nav.pop()
}
