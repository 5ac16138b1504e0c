/*
 * Copies invite links arriving on a flow into the onboarding link field.
 */
package im.moria.app.feature.onboarding

import androidx.compose.runtime.MutableState
import im.moria.app.nav.AppRequests
import kotlinx.coroutines.flow.FlowCollector

/** Copies an incoming invite link into the link field, then clears the pending request. */
internal class JoinLinkCollector(
    private val linkState: MutableState<String>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null means no pending link, so nothing is copied and the request is left as it is.
        if (value != null) {
            linkState.value = value
            // Reset after copying so the same link is handled once rather than applied again.
            AppRequests.inviteLink.value = null
        }
    }
}
