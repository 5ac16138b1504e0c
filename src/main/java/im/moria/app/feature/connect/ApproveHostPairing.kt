package im.moria.app.feature.connect

import androidx.compose.runtime.MutableState

import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.EnrollmentRequest
import kotlinx.coroutines.CancellationException

/**
 * Approve the computer's pairing request and move to the paired step when it succeeds.
 */
internal suspend fun approveHostPairing(
    busy: MutableState<Boolean>,
    core: MoriaCore,
    req: EnrollmentRequest,
    step: MutableState<Step>,
    failure: MutableState<String?>,
) {
    busy.value = true
    failure.value = null
    // Any exception but cancellation becomes null, with its message in failure, so a failed
    // approval still clears busy.
    val host = try {
        core.approveHostPairing(req.id)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        failure.value = "Couldn't pair it. " + plainError(e)
        null
    }
    busy.value = false
    // On failure the step is left where it was.
    if (host != null) step.value = Step.HostPaired(host)
}
