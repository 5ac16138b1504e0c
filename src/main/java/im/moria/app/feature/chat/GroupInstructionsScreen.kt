/*
 * Shows a group chat's agent instructions, made of a text for every agent plus one section per
 * agent, along with their version history. Admins also get an editor. GroupInstructionsScreen
 * reads the conversation from the workspace and keeps one InstructionsEditing holder per
 * conversation id. InstructionsEditor writes the draft, busy flag and failure message into that
 * holder. A successful save sets adoptNext, and the LaunchedEffect adopts the next stored version
 * and reloads the history whenever the version or message id changes. Non-admins get a read-only
 * view. Both the read-only view and the history render stored versions through InstructionsText.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.formatDay
import im.moria.app.model.Conversation
import im.moria.app.model.GroupInstructionsView
import im.moria.app.model.WorkspaceState
import im.moria.app.nav.LocalNav
import im.moria.app.protocol.MAX_INSTRUCTIONS_CHARS
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.ListGroup
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

/** Every member reads; only admins write. */
@Composable
fun GroupInstructionsScreen(conversationId: String) {
    val nav = LocalNav.current
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val ws by rememberWorkspace()
    // Nothing is drawn when the workspace has no conversation with this id.
    val conv = ws.conversation(conversationId) ?: return
    val current = conv.instructions

    /* Re-anchor to the current version when the draft is untouched, or when
       a save asked to adopt whatever version arrives next. */
    val editing = remember(conversationId) { InstructionsEditing(current) }
    // Runs on entry and again whenever the stored version or its message id changes. The history
    // is reloaded every time, whether or not the draft was re-anchored.
    LaunchedEffect(conversationId, current?.version, current?.messageId) {
        // An edited draft survives a newer version arriving. For example, an admin edits on top of
        // v3 and someone else saves v4: the draft and its base stay at v3, and the editor can
        // later offer "Start from v4".
        if (editing.adoptNext || !editing.draft.changedFrom(editing.base)) {
            editing.startFrom(current)
            // Cleared here so that a single save adopts only one incoming version.
            editing.adoptNext = false
        }
        editing.reloadHistory(core, conversationId)
    }

    Column(Modifier.fillMaxSize()) {
        QTopBar("Group instructions", conv.title, onBack = { nav.pop() })
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 32.dp),
        ) {
            Text(
                "Guidance agents in this group are asked to follow. It isn't enforced, can't give anyone permissions, and each agent's owner's rules come first. Everyone in the chat can read it.",
                Modifier.padding(vertical = 8.dp),
                color = Q.colors.inkSoft,
                style = MaterialTheme.typography.bodyMedium,
            )

            // When there are no instructions, the summary gets an empty editor name.
            Text(
                instructionsSummary(current, current?.let { instructionsEditor(ws, it.editorId) } ?: ""),
                style = MaterialTheme.typography.labelLarge,
            )

            // The admin flag only chooses between editing and reading. The history below is shown
            // either way.
            if (conv.youAreAdmin) {
                InstructionsEditor(editing, conv, ws, scope)
            } else {
                InstructionsReadOnly(current, ws)
            }

            // Until the history has loaded it is treated as empty, so the History group stays
            // hidden.
            InstructionsHistory(editing.history.orEmpty(), ws)
        }
    }
}

@Composable
private fun InstructionsEditor(
    editing: InstructionsEditing,
    conv: Conversation,
    ws: WorkspaceState,
    scope: CoroutineScope,
) {
    val core = LocalCore.current
    val current = conv.instructions
    /* One section per agent in the chat, plus any kept section for an agent
       that has left it. */
    val keptSections = editing.base?.sections.orEmpty()
    // Agents currently in the chat come first, then any agents with kept sections. For example,
    // agentIds [a, b] and base sections {b, c} give [a, b, c], and c is labelled as no longer in
    // this chat.
    val addressed = (conv.agentIds + keptSections.keys).distinct()

    // The name is looked up in the live workspace first, then in the name stored with the kept
    // section, and otherwise falls back to "Agent".
    fun nameOf(agentId: String): String =
        ws.agent(agentId)?.name ?: keptSections[agentId]?.name ?: "Agent"

    Spacer(Modifier.height(12.dp))
    // Every keystroke clears any earlier save failure, so a stale error never sits next to new
    // text.
    OutlinedTextField(
        value = editing.draft.text,
        onValueChange = { editing.draft = editing.draft.copy(text = it); editing.failure = null },
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        enabled = !editing.busy,
        label = { Text("For every agent") },
        minLines = 4,
    )
    addressed.forEach { agentId ->
        SectionField(editing, agentId, nameOf(agentId), agentId in conv.agentIds)
    }

    Spacer(Modifier.height(8.dp))
    // The counter is coloured by the same overCap check that disables Save.
    Text(
        instructionsCounter(editing.draft.length),
        Modifier.fillMaxWidth(),
        color = if (editing.draft.overCap) MaterialTheme.colorScheme.error else Q.colors.inkSoft,
        textAlign = TextAlign.End,
        style = MaterialTheme.typography.bodySmall,
    )
    if (editing.draft.overCap) {
        Text(
            "That's more than ${thousands(MAX_INSTRUCTIONS_CHARS)} characters. Shorten the text or a section.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    editing.failure?.let { message ->
        Text(
            message,
            Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        /* When the stored version moved on, offer to start again from it. */
        if (current?.version != editing.base?.version) {
            // startFrom replaces both the draft and its base with the current version. That makes
            // the versions match again, so this button disappears along with the failure.
            TextButton(onClick = { editing.startFrom(current); editing.failure = null }) {
                Text("Start from v${current?.version ?: 0}")
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    PrimaryButton(
        "Save",
        onClick = {
            // While busy, every field is disabled and the button shows progress. On failure the
            // draft is kept unchanged, so the admin can fix it or retry.
            scope.launch { saveInstructions(editing, core, conv, ws) }
        },
        enabled = editing.draft.changedFrom(editing.base) && !editing.draft.overCap,
        loading = editing.busy,
    )
    // The hint appears only when the draft is empty and there are stored instructions that are not
    // already cleared.
    if (editing.draft.empty && current != null && !current.cleared) {
        Text(
            "Saving with every field empty clears the instructions.",
            Modifier.padding(top = 6.dp),
            color = Q.colors.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun SectionField(editing: InstructionsEditing, agentId: String, name: String, here: Boolean) {
    Spacer(Modifier.height(10.dp))
    // The sections map gets this agent's key added or replaced. Keys are never removed here, so a
    // section the user empties stays in the map as empty text.
    OutlinedTextField(
        value = editing.draft.sections[agentId].orEmpty(),
        onValueChange = { text ->
            editing.draft = editing.draft.copy(sections = editing.draft.sections + (agentId to text))
            editing.failure = null
        },
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        enabled = !editing.busy,
        label = {
            Text("For $name" + if (here) "" else " (no longer in this chat)")
        },
        supportingText = { Text("Only $name is asked to follow this.") },
        minLines = 2,
    )
}

@Composable
private fun InstructionsReadOnly(current: GroupInstructionsView?, ws: WorkspaceState) {
    Spacer(Modifier.height(12.dp))
    // Missing instructions and cleared instructions show the same message.
    if (current == null || current.cleared) {
        Text("This chat has no instructions for its agents.", style = MaterialTheme.typography.bodyMedium)
    } else {
        InstructionsText(current, ws)
    }
    Spacer(Modifier.height(12.dp))
    Text(
        "Only admins can change these.",
        color = Q.colors.inkSoft,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun InstructionsHistory(versions: List<GroupInstructionsView>, ws: WorkspaceState) {
    if (versions.isNotEmpty()) {
        ListGroup(title = "History") {
            // The first entry is labelled as current, so the list is read as newest first. Each
            // entry's open state is keyed by its message id, or by its version number when there
            // is no message id, so an expanded entry stays expanded when the list shifts.
            versions.forEachIndexed { index, version -> key(version.messageId ?: version.version.toString()) {
                var open by remember { mutableStateOf(false) }
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable { open = !open }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    Text(
                        "v${version.version}${if (index == 0) " (current)" else ""} · ${instructionsEditor(ws, version.editorId)}",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        "${formatDay(version.at)}${if (version.cleared) " · cleared" else ""}",
                        color = Q.colors.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (open) {
                        Spacer(Modifier.height(8.dp))
                        // A cleared version has nothing to show, so a fixed line replaces the
                        // instruction text.
                        if (version.cleared) {
                            Text("No instructions.", style = MaterialTheme.typography.bodyMedium)
                        } else {
                            InstructionsText(version, ws)
                        }
                    }
                }
                // Dividers go only between entries, never after the last one.
                if (index < versions.lastIndex) {
                    HorizontalDivider(
                        Modifier.padding(start = 16.dp),
                        color = Q.colors.line,
                    )
                }
            } }
        }
    }
}

@Composable
private fun InstructionsText(version: GroupInstructionsView, ws: WorkspaceState) {
    /* The text for every agent first, then one block per agent section. */
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // When the text for every agent is blank, that block and its heading are left out. Agent
        // sections are still listed.
        if (version.text.isNotBlank()) {
            Text("For every agent", color = Q.colors.inkSoft, style = MaterialTheme.typography.labelMedium)
            Text(version.text, style = MaterialTheme.typography.bodyMedium)
        }
        // Each heading prefers the agent's current name in the workspace, falling back to the name
        // saved with the section, so agents who have left are still labelled.
        version.sections.forEach { (agentId, section) ->
            Text(
                "For ${ws.agent(agentId)?.name ?: section.name}",
                color = Q.colors.inkSoft,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(section.text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** The editor's name, or "You" for your own edits. */
internal fun instructionsEditor(ws: WorkspaceState, editorId: String): String =
    if (editorId == ws.me?.id) "You" else ws.nameOf(editorId)

/** One line about the stored instructions: their version, who set them and when. */
internal fun instructionsSummary(v: GroupInstructionsView?, editorName: String): String = when {
    v == null -> "No instructions yet"
    v.cleared -> "Cleared by $editorName · ${formatDay(v.at)}"
    else -> "v${v.version} by $editorName · ${formatDay(v.at)}"
}

/** The characters used against the cap, e.g. "1,234 / 2,000". */
internal fun instructionsCounter(length: Int): String = "${thousands(length)} / ${thousands(MAX_INSTRUCTIONS_CHARS)}"

internal fun thousands(n: Int): String = String.format(Locale.US, "%,d", n)
