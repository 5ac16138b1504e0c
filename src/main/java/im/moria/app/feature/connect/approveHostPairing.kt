package im.moria.app.feature.connect

import androidx.compose.runtime.MutableState

import im.moria.app.core.MoriaCore
import im.moria.app.model.EnrollmentRequest

/**
 * Approve the computer's pairing request and move to the paired step when it succeeds.
 */
internal suspend fun approveHostPairing(
    busy: MutableState<Boolean>,
    core: MoriaCore,
    req: EnrollmentRequest,
    step: MutableState<Step>,
) {
    busy.value = true
    // Any exception becomes null, so a failed approval still clears busy.
    val host = try {
        core.approveHostPairing(req.id)
    } catch (e: Throwable) {
        null
    }
    busy.value = false
    // On failure the step is left where it was.
    if (host != null) step.value = Step.HostPaired(host)
}
