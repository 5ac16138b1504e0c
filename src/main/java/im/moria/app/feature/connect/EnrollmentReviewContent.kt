/*
 * The review of an agent's request to join: what it is, where its data goes, the match code, and
 * the grant the approver fills in (its username, who may command it, the chats it joins). Shared by
 * the connect flow's Review step and the pending-request screen.
 */
package im.moria.app.feature.connect

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.model.AgentGrant
import im.moria.app.model.CommandAcl
import im.moria.app.model.Conversation
import im.moria.app.model.ConversationKind
import im.moria.app.model.EnrollDetails
import im.moria.app.model.EnrollmentRequest
import im.moria.app.theme.Q
import im.moria.app.ui.EgressChip
import im.moria.app.ui.GroupRow
import im.moria.app.ui.ListGroup
import im.moria.app.ui.MatchCode
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.SecondaryButton
import im.moria.app.ui.SectionLabel

/**
 * Shows [request] and the grant to approve it with. Approve hands the grant to [onGrant]; Deny calls
 * [onDeny]. [busy] puts Approve in its loading look.
 */
@Composable
fun EnrollmentReviewContent(
    request: EnrollmentRequest,
    conversations: List<Conversation>,
    busy: Boolean,
    onGrant: (AgentGrant) -> Unit,
    onDeny: () -> Unit,
) {
    // The grant starts from the request and is kept per request.
    var name by remember(request.id) { mutableStateOf(usernameOf(request.proposedName)) }
    var acl by remember(request.id) { mutableStateOf(CommandAcl.OnlyOperator) }
    var picked by remember(request.id) { mutableStateOf(setOf<String>()) }
    val nameOk = EnrollDetails.NAME matches name
    // An agent joins group chats only; a direct chat has its two sides already.
    val groups = conversations.filter { it.kind == ConversationKind.Group }

    Text(request.proposedName, style = MaterialTheme.typography.headlineSmall)
    Text(
        listOf(request.app.label, request.model, request.machine).filter { it.isNotBlank() }.joinToString(" · "),
        color = Q.colors.inkSoft,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(8.dp))
    EgressChip(request.egress, request.egressVendor, false)

    Spacer(Modifier.height(16.dp))
    Text(
        "Check the words match on both screens.",
        color = Q.colors.inkSoft,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(6.dp))
    MatchCode(request.matchCode)

    // Cleaned as it is typed, as on the naming screen: lowercase a-z, 0-9, _ and -, up to 32.
    SectionLabel("Username")
    OutlinedTextField(
        value = name,
        onValueChange = { name = usernameOf(it) },
        modifier = Modifier.fillMaxWidth(),
        prefix = { Text("@") },
        supportingText = { Text("Lowercase letters, numbers, _ and -.") },
        isError = name.isNotEmpty() && !nameOk,
        singleLine = true,
        shape = MaterialTheme.shapes.medium,
    )

    if (request.tools.isNotEmpty()) {
        ListGroup(title = "It can") {
            request.tools.forEachIndexed { i, t -> GroupRow(title = t, chevron = false, divider = i < request.tools.lastIndex) }
        }
    }
    if (request.sideEffects.isNotEmpty()) {
        ListGroup(title = "It asks you first before it does") {
            request.sideEffects.forEachIndexed { i, t -> GroupRow(title = t, chevron = false, divider = i < request.sideEffects.lastIndex) }
        }
    }

    ListGroup(title = "Who can give it commands") {
        CommandAcl.entries.forEachIndexed { i, a ->
            GroupRow(
                title = if (a == CommandAcl.OnlyOperator) "Only you" else "Everyone in the chat",
                leading = { RadioButton(selected = acl == a, onClick = { acl = a }) },
                chevron = false,
                divider = i < CommandAcl.entries.lastIndex,
                onClick = { acl = a },
            )
        }
    }

    ListGroup(title = "Add it to") {
        if (groups.isEmpty()) {
            Text("No group chats yet.", color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium)
        }
        groups.forEachIndexed { i, c ->
            val on = c.id in picked
            val toggle = { picked = if (on) picked - c.id else picked + c.id }
            GroupRow(
                title = c.title,
                trailing = { Checkbox(on, onCheckedChange = { toggle() }) },
                chevron = false,
                divider = i < groups.lastIndex,
                onClick = toggle,
            )
        }
    }

    Spacer(Modifier.height(24.dp))
    Column {
        PrimaryButton(
            "Approve",
            onClick = {
                onGrant(
                    AgentGrant(
                        name = name,
                        tools = request.tools,
                        commandAcl = acl,
                        budgetUsd = 0.0,
                        conversationIds = groups.map { it.id }.filter { it in picked },
                    )
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = nameOk,
            loading = busy,
        )
        Spacer(Modifier.height(10.dp))
        SecondaryButton("Deny", onClick = onDeny, enabled = !busy)
    }
}

/** [s] as a username: lowercased, only a-z, 0-9, _ and -, at most 32 characters. */
private fun usernameOf(s: String): String =
    s.lowercase().filter { c -> c in 'a'..'z' || c in '0'..'9' || c == '_' || c == '-' }.take(32)
