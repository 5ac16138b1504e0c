/*
 * Rejects an enrollment request by id and sends the flow back to the Choose step.
 */
package im.moria.app.feature.connect

import androidx.compose.runtime.MutableState

import im.moria.app.core.MoriaCore
import im.moria.app.model.EnrollmentRequest

suspend fun denyEnrollment(core: MoriaCore, req: EnrollmentRequest, step: MutableState<Step>) {
    core.denyEnrollment(req.id)
    step.value = Step.Choose
}
