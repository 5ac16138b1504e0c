/*
 * Renders the member rows of one conversation inside a Compose column, reading workspace state for
 * per-agent message totals. The mutable failure, removing and busy states are owned by the caller
 * and only handed through to memberActions, so every row's actions share them.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.model.Agent
import im.moria.app.model.AgentState
import im.moria.app.model.PrincipalKind
import im.moria.app.model.runByLine
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.theme.Q
import im.moria.app.ui.Avatar
import im.moria.app.ui.GroupRow

// Member rows of one chat group: an empty-state note or an encryption note, then one row per
// agent with its token count, its avatar and its actions.
@Composable
private fun ColumnScope.MemberGroupContent(agents: List<Agent>, conversationId: String, nav: Navigator, twoPane: Boolean, ws: State<WorkspaceState>, canManage: Boolean, failure: MutableState<String?>, removing: MutableState<Agent?>, busy: MutableState<Boolean>) {
    // The note is chosen by emptiness alone; the row loop below still runs and simply draws
    // nothing for an empty list.
    if (agents.isEmpty()) {
        Text(
            "No agents in this chat.",
            color = Q.colors.inkSoft,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(16.dp),
        )
    } else {
        Text(
            "Encrypted end to end between members. " +
                "An agent is a member: whoever runs it can read what it reads, " +
                "and a dashed ring means it also sends that to an AI company.",
            color = Q.colors.inkSoft,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
        )
    }
    // usedHere sums tokensIn plus tokensOut over this conversation's messages sent by the agent,
    // with null counts taken as zero. For example, messages of 100 in and null out, then 20 in and
    // 30 out, give 150. A conversation missing from the map gives 0, so the token part is left
    // out.
    agents.forEachIndexed { i, a ->
        val usedHere = (ws.value.messages[conversationId].orEmpty())
            .filter { it.senderId == a.id }
            .sumOf { (it.tokensIn ?: 0) + (it.tokensOut ?: 0) }
        // Blank model or bio become null through ifBlank, so listOfNotNull drops them and no empty
        // " · " gap appears. The hairline is drawn under every row except the last.
        GroupRow(
            title = a.name,
            sub = listOfNotNull(
                runByLine(a.trust, ws.value.ownerName(a)),
                a.model.ifBlank { null },
                a.bio.ifBlank { null },
                if (usedHere > 0) "$usedHere tokens used here (its own count)" else null,
            ).joinToString(" · "),
            avatar = {
                Avatar(a.name, PrincipalKind.Agent, 36.dp, egress = a.egress, externalRunner = a.state == AgentState.Paused, ownerId = a.id)
            },
            active = false,
            hairline = i < agents.lastIndex,
            trailing = {
                memberActions(canManage, a, failure, removing, ws, busy)
            },
            onClick = {
                nav.open(Route.AgentDetail(a.id), twoPane)
            },
        )
    }
}
