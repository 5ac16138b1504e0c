/*
 * Denies an enrollment request through the core and then pops, with no busy or failure state.
 */
package im.moria.app.feature.agents

import im.moria.app.core.MoriaCore
import im.moria.app.model.EnrollmentRequest
import im.moria.app.nav.Navigator

// Deny (decline) a request, then go back to the list.
internal suspend fun denyEnrollmentAndPop(
    core: MoriaCore,
    req: EnrollmentRequest,
    nav: Navigator,
) {
    core.denyEnrollment(req.id)
    // Reached only after denyEnrollment returns.
    nav.pop()
}
