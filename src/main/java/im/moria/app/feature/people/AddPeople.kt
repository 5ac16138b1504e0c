/*
 * Dialogs and sections for adding people to group chats, built on two workspace filters: one lists
 * the people who can join a given chat, the other lists the group chats a given person can join.
 * AddPeopleDialog narrows the first list by a typed query and adds one person per tap, or looks up
 * a typed username through the core when no listed handle matches it. AddToChatsSection lets the
 * user tick several chats from the second list and then adds the person to each chat in turn. Both
 * keep a busy flag that disables their buttons while a core call runs, and a status line that
 * reports the outcome.
 */
package im.moria.app.feature.people

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import im.moria.app.LocalCore
import im.moria.app.core.plainError
import im.moria.app.model.Conversation
import im.moria.app.model.ConversationKind
import im.moria.app.model.Person
import im.moria.app.model.PrincipalKind
import im.moria.app.model.WorkspaceState
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.Avatar
import im.moria.app.ui.ListGroup
import im.moria.app.ui.SecondaryButton

import kotlinx.coroutines.launch

/** Humans you can pull into [conv]: not you, not gone, not already in it, not an agent; sorted
 *  by name. */
fun WorkspaceState.addablePeople(conv: Conversation): List<Person> = people
    .filter { !it.isYou && !it.left && it.id !in conv.personIds && agent(it.id) == null }
    .sortedBy { it.name.lowercase() }

/** The group chats the person with [personId] is not in, sorted by title. */
fun WorkspaceState.chatsToAddTo(personId: String): List<Conversation> = conversations
    .filter { it.kind == ConversationKind.Group && personId !in it.personIds }
    .sortedBy { it.title.lowercase() }

/**
 * Add people to an existing group chat. Choosing someone here adds them at once.
 */
@Composable
fun AddPeopleDialog(
    conversationId: String,
    onInvite: () -> Unit,
    onDismiss: () -> Unit,
) {
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val ws by rememberWorkspace()
    // If the workspace no longer holds this conversation, the composable returns here and draws no
    // dialog at all.
    val conv = ws.conversation(conversationId) ?: return
    var query by remember { mutableStateOf("") }
    var status by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // The query is normalised once and used both to filter the list and for the username lookup,
    // so "  @Ana " becomes "ana".
    val q = query.trim().removePrefix("@").lowercase()
    // Only narrow already-loaded data by the query.
    val candidates = ws.addablePeople(conv).filter { p ->
        q.isEmpty() || p.name.lowercase().contains(q) || p.handle.lowercase().contains(q)
    }
    // Adds one listed person. The status is cleared first and then set to either a message
    // beginning "Added" or the core error made readable by plainError, so only the most recent
    // result is ever shown.
    fun add(p: Person) = scope.launch {
        busy = true; status = null
        status = runCatching { core.addPeopleToChat(conversationId, listOf(p.id)) }
            .fold({ "Added ${p.name}." }, { plainError(it) })
        busy = false
    }
    /** Look the typed username up and add whoever holds it. */
    fun findAndAdd() = scope.launch {
        busy = true; status = null
        // A lookup that throws shows its own failure rather than "No person".
        val p = runCatching { core.findPerson(q) }.getOrElse { status = plainError(it); busy = false; return@launch }
        when {
            p == null ->
                status = "No person with the username @$q. Agents are added under Agents."
            p.isYou ->
                status = "That's you."
            // This membership check uses the conv captured when the dialog was composed. It
            // catches a username that the candidate filter had already excluded because the person
            // is in the chat.
            p.id in conv.personIds ->
                status = "${p.name} is already here."
            else -> {
                // The query is cleared only after a successful add. After a failure the field
                // keeps the typed username, so the user can try again.
                status = runCatching { core.addPeopleToChat(conversationId, listOf(p.id)) }
                    .fold({ query = ""; "Added @${p.handle}." }, { plainError(it) })
            }
        }
        busy = false
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add people to ${conv.title}") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // One field, used two ways: search your contacts by name, or type a username to
                // add whoever holds it.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it; status = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name or @username") },
                    shape = MaterialTheme.shapes.small,
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                // This note appears only when there is no query and nobody is left to add. A query
                // that matches no one shows no note; the username offer below may appear instead.
                if (candidates.isEmpty() && q.isEmpty()) {
                    Text(
                        "Everyone you share a chat with is already here.",
                        color = Q.colors.inkSoft,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                candidates.forEach { p ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Every row is drawn as a human avatar, because addablePeople has already
                        // dropped anyone who has an agent entry.
                        Avatar(p.name, PrincipalKind.Human, 32.dp, id = p.id)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(p.name, style = MaterialTheme.typography.bodyLarge)
                            if (p.handle.isNotBlank()) {
                                Text(
                                    "@${p.handle}",
                                    color = Q.colors.inkSoft,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        // Each Add button is disabled while any add or lookup is running, so two
                        // calls cannot overlap.
                        TextButton(
                            onClick = { add(p) },
                            enabled = !busy,
                            modifier = Modifier.semantics {
                                // A separate description for each row lets screen readers tell the
                                // many identical "Add" buttons apart.
                                contentDescription = "Add ${p.name}"
                            },
                        ) { Text("Add") }
                    }
                }
                // Offer to add by username when the typed handle is not already one of the
                // listed candidates.
                if (q.length >= 3 && candidates.none { it.handle.equals(q, ignoreCase = true) }) {
                    // The offer appears only when the query has at least three characters and no
                    // candidate's handle matches it exactly. Typing "ana" while a contact with the
                    // handle "ana" is listed hides the offer, but typing "an" never shows it.
                    TextButton(onClick = { findAndAdd() }, enabled = !busy) {
                        Text("Add @$q by username")
                    }
                }
                status?.let {
                    // The status colour is chosen by its text: any message starting with "Added"
                    // uses the local colour, and every other message, including "That's you.", is
                    // shown in the error colour.
                    Text(
                        it,
                        color = if (it.startsWith("Added")) Q.colors.local
                        else MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "They see messages sent from now on, not the ones before they joined.",
                    color = Q.colors.inkSoft,
                    style = MaterialTheme.typography.bodySmall,
                )
                // This button only calls onInvite. It does not close the dialog or clear its
                // state.
                TextButton(onClick = onInvite) { Text("Invite by QR or invite string") }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Done") }
        },
    )
}

/**
 * Add a contact to several group chats in one act: tick the chats, then add them all at once.
 */
@Composable
fun AddToChatsSection(person: Person) {
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val ws by rememberWorkspace()
    val chats = ws.chatsToAddTo(person.id)
    // The set of picked chats is keyed on the person's id, so showing a different person starts
    // with nothing ticked, even though busy and status are not reset.
    val picked = remember(person.id) { mutableStateOf(setOf<String>()) }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    // Nothing to add to and nothing to report: show no section.
    if (chats.isEmpty() && status.value.isEmpty()) return
    // This counts only picked ids that are still in the current chat list. Ticked chats that drop
    // out of the list stop counting toward the button label and toward the enabled check.
    val n = chats.count { it.id in picked.value }
    ListGroup(title = "Add to chats") {
        chats.forEachIndexed { i, c ->
            val on = c.id in picked.value
            // The toggle flips the tick by comparing against the on value read during this
            // composition, and it clears any old status so a stale result is not left on screen.
            val toggle = { picked.value = if (on) picked.value - c.id else picked.value + c.id; status.value = "" }
            Row(
                Modifier.fillMaxWidth().clickable(onClick = toggle)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(on, onCheckedChange = { toggle() })
                Column(Modifier.weight(1f)) {
                    Text(c.title, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "${c.personIds.size} ${if (c.personIds.size == 1) "person" else "people"}",
                        color = Q.colors.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Dividers are drawn only between rows, never after the last row, and they are inset
            // from the start edge.
            if (i < chats.lastIndex) HorizontalDivider(Modifier.padding(start = 56.dp), color = Q.colors.line)
        }
        Column(Modifier.padding(16.dp)) {
            status.value.takeIf { it.isNotEmpty() }?.let {
                Text(
                    it,
                    color = if (it.startsWith("Added")) Q.colors.local
                    else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(8.dp))
            }
            SecondaryButton(
                if (n == 0) "Tick the chats to add them to"
                else "Add to $n ${if (n == 1) "chat" else "chats"}",
                onClick = {
                    // Chats are added one at a time, in list order; the ones that refuse stay
                    // ticked for a retry.
                    scope.launch { addPersonToChats(chats, person, busy, picked, core, status) }
                },
                enabled = n > 0 && !busy.value,
            )
            Spacer(Modifier.height(4.dp))
            // The person's name is placed into the same note about message history that the dialog
            // shows.
            Text(
                "${person.name} sees messages sent from now on, not the ones before they joined.",
                color = Q.colors.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
