/*
 * Switches the flow to HostReview for an enrollment marked as the computer, keyed by that
 * request's id.
 */
package im.moria.app.feature.connect

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import im.moria.app.model.EnrollmentToken
import im.moria.app.model.WorkspaceState

/**
 * Once a pairing token exists, look for the latest enrollment flagged as the computer itself and
 * offer to review it only when it has actually arrived.
 */
internal fun showHostReview(
    token: MutableState<EnrollmentToken?>,
    ws: State<WorkspaceState>,
    step: MutableState<Step>,
) {
    // Without a pairing token there is nothing to review yet, so the step stays as it is.
    if (token.value == null) return
    // The last matching entry in the list wins, and with none the function returns without a
    // change.
    val req = ws.value.enrollments.lastOrNull { it.computer } ?: return
    step.value = Step.HostReview(req.id)
}
