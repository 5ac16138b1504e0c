/*
 * Asks the core for an enrollment token for the app held by the Details step, then replaces that
 * step with Instructions carrying the app, token and details.
 */
package im.moria.app.feature.connect

import androidx.compose.runtime.MutableState

import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.EnrollDetails

/** Create a token for the chosen app and move on to the instructions step; a failure stays with its message. */
suspend fun requestEnrollmentToken(
    s: Step,
    core: MoriaCore,
    details: EnrollDetails,
    busy: MutableState<Boolean>,
    step: MutableState<Step>,
    failure: MutableState<String?>,
) {
    busy.value = true
    failure.value = null
    try {
        // The step passed in must be Step.Details; any other step throws ClassCastException here.
        val app = (s as Step.Details).app
        val token = core.createEnrollmentToken(app, details)
        step.value = Step.Instructions(app, token, details)
    } catch (t: Throwable) {
        failure.value = "Couldn't make a code. " + plainError(t)
    } finally {
        busy.value = false
    }
}
