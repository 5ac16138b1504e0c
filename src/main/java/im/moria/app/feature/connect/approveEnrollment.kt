/*
 * Approves a pending enrollment request by its id with the given grant, then shows the Ready step
 * with the agent the core returns.
 */
package im.moria.app.feature.connect

import androidx.compose.runtime.MutableState

import im.moria.app.core.MoriaCore
import im.moria.app.model.AgentGrant
import im.moria.app.model.EnrollmentRequest

suspend fun approveEnrollment(
    core: MoriaCore,
    req: EnrollmentRequest,
    grant: AgentGrant,
    busy: MutableState<Boolean>,
    step: MutableState<Step>,
) {
    busy.value = true
    val agent = try {
        core.approveEnrollment(req.id, grant)
    } finally {
        // Busy is cleared before the step changes, and also when the core throws.
        busy.value = false
    }
    step.value = Step.Ready(agent)
}
