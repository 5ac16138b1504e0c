/*
 * Builds the trailing side of an agent's member row: a right-aligned column with the egress chip
 * above the status, then an optional remove icon button. The button's click handler passes the
 * agent and the failure and removing states to removeAgent, and isBusy on the busy state decides
 * whether it is enabled.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.model.Agent
import im.moria.app.ui.AgentStatus
import im.moria.app.ui.EgressChip

// Trailing part of an agent's member row: egress chip and status, plus a remove button
// shown to managers and to the agent's own operator.
@Composable
private fun AgentRowContent(
    canManage: Boolean,
    agent: Agent,
    failure: MutableState<*>,
    removing: MutableState<*>,
    ws: State<WorkspaceState>,
    busy: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(horizontalAlignment = Alignment.End) {
            EgressChip(agent.egress, agent.egressVendor)
            Spacer(Modifier.height(4.dp))
            AgentStatus(agent.state)
        }
        // Without the manage flag, the button appears only when operatorId equals the current
        // user's id from the workspace state.
        if (canManage || agent.operatorId == workspaceOf(ws).me?.id) {
            // The lambda is remembered with failure, removing and agent as keys, so a changed
            // agent gets a fresh handler.
            val onRemove = remember(failure, removing, agent) { { removeAgent(agent, failure, removing) } }
            // While isBusy reports the busy state, the button stays visible but cannot be clicked.
            IconButton(onClick = onRemove, enabled = !isBusy(busy)) {
                Icon(
                    Icons.Outlined.RemoveCircleOutline,
                    "Remove ${agent.name}",
                    tint = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}
