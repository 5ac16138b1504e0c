/*
 * Approves a pending enrollment request by its id with the given grant, then shows the Ready step
 * with the agent the core returns, or the failure's message.
 */
package im.moria.app.feature.connect

import androidx.compose.runtime.MutableState

import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.AgentGrant
import im.moria.app.model.EnrollmentRequest

suspend fun approveEnrollment(
    core: MoriaCore,
    req: EnrollmentRequest,
    grant: AgentGrant,
    busy: MutableState<Boolean>,
    step: MutableState<Step>,
    failure: MutableState<String?>,
) {
    busy.value = true
    failure.value = null
    val agent = try {
        core.approveEnrollment(req.id, grant)
    } catch (t: Throwable) {
        failure.value = "Couldn't approve it. " + plainError(t)
        null
    } finally {
        // Busy is cleared before the step changes, and also when the core throws.
        busy.value = false
    }
    if (agent != null) step.value = Step.Ready(agent)
}
