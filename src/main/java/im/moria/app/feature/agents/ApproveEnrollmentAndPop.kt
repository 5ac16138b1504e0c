/*
 * Approves an enrollment request with a grant through the core, toggling busy around the call,
 * then leaves the screen, or stays with the failure's message.
 */
package im.moria.app.feature.agents

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.AgentGrant
import im.moria.app.model.EnrollmentRequest
import im.moria.app.nav.Navigator

// Approve a request with the chosen grant, then go back to the list.
internal suspend fun approveEnrollmentAndPop(
    core: MoriaCore,
    req: EnrollmentRequest,
    grant: AgentGrant,
    nav: Navigator,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
) {
    busy.value = true
    failure.value = null
    try {
        core.approveEnrollment(req.id, grant)
    } catch (t: Throwable) {
        failure.value = "Couldn't approve it. " + plainError(t)
        return
    } finally {
        // Cleared also when the core throws, so the button doesn't stay loading.
        busy.value = false
    }
    // Runs only once approveEnrollment returns; its result is not read.
    nav.pop()
}
