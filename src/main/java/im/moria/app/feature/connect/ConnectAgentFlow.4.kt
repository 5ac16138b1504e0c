/*
 * Thin accessors read and write Compose MutableState holders that the caller owns, so every value
 * the connect flow shows lives in state the caller passes in. submitEnrollment takes a snapshot of
 * the name, model and bio fields and starts runEnrollment in a coroutine.
 * stopWaitingAndShowDetails leaves the Instructions step and returns to Details for the same app.
 */
package im.moria.app.feature.connect

import im.moria.app.core.MoriaCore
import im.moria.app.model.AiApp
import im.moria.app.model.EnrollDetails
import im.moria.app.model.EnrollmentToken
import kotlinx.coroutines.launch

// State readers and writers for the connect agent flow's picked app, name, model, bio,
// help, token and failure values, plus the helpers that submit the enrollment and stop
// waiting for it.

private fun readPicked(pickedState: androidx.compose.runtime.MutableState<AiApp?>) = pickedState.value
private fun writePicked(pickedState: androidx.compose.runtime.MutableState<AiApp?>, app: AiApp?) { pickedState.value = app }
/**
 * Does the same as writePicked, but takes the app first and does not accept null.
 */
private fun pickAndStore(app: AiApp, pickedState: androidx.compose.runtime.MutableState<AiApp?>) { pickedState.value = app }
private fun readName(nameState: androidx.compose.runtime.MutableState<String>) = nameState.value
private fun writeName(nameState: androidx.compose.runtime.MutableState<String>, s: String) { nameState.value = s }
private fun readModel(modelState: androidx.compose.runtime.MutableState<String>) = modelState.value
private fun writeModel(modelState: androidx.compose.runtime.MutableState<String>, s: String) { modelState.value = s }
private fun readBio(bioState: androidx.compose.runtime.MutableState<String>) = bioState.value
private fun writeBio(bioState: androidx.compose.runtime.MutableState<String>, s: String) { bioState.value = s }
private fun submitEnrollment(
    scope: kotlinx.coroutines.CoroutineScope,
    nameState: androidx.compose.runtime.MutableState<String>,
    modelState: androidx.compose.runtime.MutableState<String>,
    bioState: androidx.compose.runtime.MutableState<String>,
    s: Step, core: MoriaCore,
    busyState: androidx.compose.runtime.MutableState<Boolean>,
    stepState: androidx.compose.runtime.MutableState<Step>,
) {
    // The values are read once, here, so edits made after submitting do not change this request.
    // Model and bio are trimmed but the name is not: a model of "  gpt " is sent as "gpt".
    val details = EnrollDetails(nameState.value, modelState.value.trim(), bioState.value.trim())
    // Returns before the enrollment finishes, and the coroutine is cancelled if scope is
    // cancelled.
    scope.launch { runEnrollment(s, core, details, busyState, stepState) }
}
private fun stopWaitingAndShowDetails(
    core: MoriaCore,
    s: Step,
    stepState: androidx.compose.runtime.MutableState<Step>,
) {
    core.stopWaitingForEnrollment()
    // The caller must pass an Instructions step, because the cast throws ClassCastException for
    // any other Step.
    setStep(stepState, Step.Details((s as Step.Instructions).app))
}
private fun readHelp(helpState: androidx.compose.runtime.MutableState<Boolean>) = helpState.value
private fun writeHelp(helpState: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { helpState.value = v }
internal fun readToken(tokenState: androidx.compose.runtime.MutableState<EnrollmentToken?>) = tokenState.value
internal fun writeToken(tokenState: androidx.compose.runtime.MutableState<EnrollmentToken?>, v: EnrollmentToken?) { tokenState.value = v }
private fun readFailed(failedState: androidx.compose.runtime.MutableState<String?>) = failedState.value
/**
 * Passing null clears the stored failure message.
 */
internal fun writeFailed(failedState: androidx.compose.runtime.MutableState<String?>, s: String?) { failedState.value = s }
