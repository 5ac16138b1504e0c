/*
 * Helpers for a chat's members and group-settings screen. Small handlers write to Compose state
 * holders that the caller owns, and the delete and remove actions launch suspend work on a
 * supplied scope. The same holders are shared across calls: `failure` is cleared before a removal
 * is confirmed, `removing` and `deleting` mark a pending confirmation, and `busy` disables the
 * delete button. Confirmation holders are reset to null before background work starts.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import im.moria.app.NotifySettings
import im.moria.app.core.MoriaCore
import im.moria.app.model.Agent
import im.moria.app.model.Conversation
import im.moria.app.model.Egress
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.ui.GroupRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Clears any earlier error and asks to confirm removing the given agent.
private fun startRemoving(
    a: Agent,
    failure: MutableState<String?>,
    removing: MutableState<String?>,
) {
    failure.value = null
    // Stores only the agent's id, and a non-null value means a removal awaits confirmation.
    removing.value = a.id
}

@Composable
private fun ColumnScope.InstructionsRow(
    conv: Conversation,
    nav: Navigator,
    conversationId: String,
    ws: State<WorkspaceState>,
) {
    val instr = conv.instructions
    // Falls back to an empty string when there are no instructions or the lookup yields null.
    // Reading `ws.value` here makes the row recompose when workspace state changes.
    val ed = instr?.let { ws.value.instructionsEditor(it.editorId) } ?: ""
    GroupRow(
        label = "Group instructions",
        detail = instructionsSummary(instr, ed),
        onClick = { nav.push(Route.GroupInstructions(conversationId)) },
    )
}

// Picks a notification mode and stores it for the conversation.
private fun selectNotifyMode(
    key: String,
    conversationId: String,
    mode: MutableState<String>,
) {
    mode.value = key
    NotifySettings.put(conversationId, key)
}

private fun selectEgress(
    e: Egress,
    egress: MutableState<Egress>,
) {
    egress.value = e
}

@Composable
private fun DeleteButton(
    deleting: MutableState<Boolean?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    core: MoriaCore,
    conversationId: String,
    everyone: Boolean,
    nav: Navigator,
    failure: MutableState<String?>,
) {
    // `enabled` reads `busy`, so the button stays disabled while `busy` is true.
    TextButton(
        onClick = {
            // Closes the confirmation and deletes in the background.
            deleting.value = null
            scope.launch { deleteAll(core, conversationId, everyone, nav, busy, failure) }
        },
        enabled = !busy.value,
    ) { Text("Delete") }
}

private fun removeMember(
    scope: CoroutineScope,
    removing: MutableState<String?>,
    core: MoriaCore,
    conversationId: String,
    id: String,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
) {
    // Clearing first dismisses the confirmation, and `busy` and `failure` are then handled by the
    // launched action.
    removing.value = null
    scope.launch { removeMemberAction(core, conversationId, id, busy, failure) }
}
