/*
 * Rejects an enrollment request by id and sends the flow back to the Choose step.
 */
package im.moria.app.feature.connect

import androidx.compose.runtime.MutableState

import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.EnrollmentRequest

/**
 * Reject the pending request:
 * 1. Tell the core to deny the enrollment.
 * 2. Return to [Step.Choose] for another attempt.
 */
internal suspend fun denyEnrollment(
    core: MoriaCore,
    req: EnrollmentRequest,
    step: MutableState<Step>,
    failure: MutableState<String?>,
) {
    failure.value = null
    try {
        core.denyEnrollment(req.id)
    } catch (t: Throwable) {
        // If it throws, the step keeps its old value and the message shows.
        failure.value = "Couldn't deny it. " + plainError(t)
        return
    }
    // Runs only after the suspend deny call returns.
    step.value = Step.Choose
}
