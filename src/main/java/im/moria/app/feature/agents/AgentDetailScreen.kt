/*
 * One agent's page: who it is and who runs it, its photo and bio, a direct chat with it, and for
 * its operator the settings (who may message or command it, pause, where its data goes), its
 * budget in each chat you manage, and removing it. Each action runs one of the helpers beside this
 * file on the screen's coroutine scope.
 */
package im.moria.app.feature.agents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.model.Agent
import im.moria.app.model.AgentState
import im.moria.app.model.CommandAcl
import im.moria.app.model.Conversation
import im.moria.app.model.ConversationKind
import im.moria.app.model.DmFrom
import im.moria.app.model.DmSettingView
import im.moria.app.model.Egress
import im.moria.app.model.PrincipalKind
import im.moria.app.model.Role
import im.moria.app.model.runByLine
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.AgentStatus
import im.moria.app.ui.Avatar
import im.moria.app.ui.EgressChip
import im.moria.app.ui.GroupRow
import im.moria.app.ui.Hero
import im.moria.app.ui.ListGroup
import im.moria.app.ui.LocalWindowClass
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import im.moria.app.ui.WindowClass
import im.moria.app.ui.egressIcon
import im.moria.app.ui.egressText
import kotlinx.coroutines.launch

/** The page of the agent [id]; an unknown id pops it. */
@Composable
fun AgentDetailScreen(id: String) {
    val nav = LocalNav.current
    val core = LocalCore.current
    // Every action on the page, including the budget rows' own scopes, runs as a coroutine
    // launched here, so it is tied to this page staying in composition.
    val scope = rememberCoroutineScope()
    // The agent, the current user, the chat list and the operator lookup below are all read from
    // ws on each composition, so a change there redraws the page with fresh values.
    val ws by rememberWorkspace()
    // Only an expanded window counts as two panes; the flag is passed on to every navigation the
    // page starts, including the direct chat that openDirectChat opens.
    val twoPane = LocalWindowClass.current == WindowClass.Expanded

    // The helpers take the states themselves, so they are held as MutableState values.
    val busy = remember { mutableStateOf(false) }
    // One error line serves both the Message button and removal: openDirectChat,
    // prepareAgentRemoval and revokeAgentWithNav all receive this state, and it is shown under the
    // Message button.
    val failure = remember { mutableStateOf<String?>(null) }
    // The confirm dialog is open while either of these two flags is true; prepareAgentRemoval
    // receives both and the dialog's dismiss clears both.
    val confirmRemove = remember { mutableStateOf(false) }
    val confirmOfflineRemove = remember { mutableStateOf(false) }
    // Stays null until core.dmSetting answers, and stays null if that call throws.
    val dmView = remember { mutableStateOf<DmSettingView?>(null) }

    // A removed or unknown agent leaves the page.
    val agent = ws.agent(id) ?: run {
        // Keyed on Unit, the pop runs once while this branch is composed rather than on every
        // recomposition, and the early return draws nothing else meanwhile.
        LaunchedEffect(Unit) { nav.pop() }
        return
    }
    val me = ws.me
    // Only the agent's operator sees the settings groups below; removal is also open to a project
    // Owner or Admin, so an Admin who doesn't run the agent gets the Remove button but no
    // settings.
    val mine = agent.operatorId == me?.id
    val canRemove = mine || me?.role == Role.Owner || me?.role == Role.Admin
    // The group chats it is in; a budget can be set where you own or run the chat.
    val chats = ws.conversations.filter { it.kind == ConversationKind.Group && agent.id in it.agentIds }

    // Keyed on the agent id, the setting is fetched again only when the page shows a different
    // agent, not on each recomposition.
    LaunchedEffect(agent.id) {
        dmView.value = runCatching { core.dmSetting(agent.id) }.getOrNull()
    }

    Column(Modifier.fillMaxSize()) {
        QTopBar(title = agent.name, onBack = { nav.pop() })
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 40.dp),
        ) {
            Hero(
                avatar = { Avatar(agent.name, PrincipalKind.Agent, 84.dp, egress = agent.egress, id = agent.id) },
                name = { Text(agent.name, style = MaterialTheme.typography.headlineSmall) },
            ) {
                // Blank parts are dropped before joining, so a runtime "cli" with a blank model
                // reads just "cli", and two blanks give an empty line.
                Text(
                    listOf(agent.runtime, agent.model).filter { it.isNotBlank() }.joinToString(" · "),
                    color = Q.colors.inkSoft,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(6.dp))
                AgentStatus(agent.state)
                Spacer(Modifier.height(6.dp))
                EgressChip(agent.egress, agent.egressVendor, false)
                // The operator's name opens their page when they are in the project.
                val by = runByLine(agent.trust, ws.ownerName(agent))
                // The run-by line is a link only when the operator is a known person in the
                // workspace; otherwise it is plain, smaller text.
                if (ws.person(agent.operatorId) != null) {
                    TextButton(onClick = { nav.open(Route.Person(agent.operatorId), twoPane) }) { Text(by) }
                } else {
                    Text(by, color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
                }
            }
            AgentPhotoControls(agent)

            // The bio wins; a blank bio falls back to the description, and when both are blank
            // neither the spacer nor the text is drawn.
            agent.bio.ifBlank { agent.description }.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, style = MaterialTheme.typography.bodyLarge)
            }

            Spacer(Modifier.height(16.dp))
            // Both this button and Remove are disabled while busy is true, and the same busy state
            // is handed to the helpers.
            PrimaryButton(
                "Message",
                onClick = { scope.launch { openDirectChat(busy, failure, nav, core, agent, twoPane) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            )
            failure.value?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            if (mine) {
                ListGroup(title = "Who can message it") {
                    val view = dmView.value
                    // A setting this app can't change shows the core's note instead of choices.
                    val note = view?.note
                    // With no setting loaded yet, view is null and so is its note, so the choices
                    // still show, with none selected.
                    if (view?.dmFrom == null && note != null) {
                        Text(note, Modifier.padding(16.dp), color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium)
                    } else {
                        // Each choose lambda ends in Unit so it fits onClick's () -> Unit instead
                        // of returning the launched Job; the last row has no divider.
                        DmFrom.entries.forEachIndexed { i, opt ->
                            val choose = { scope.launch { setDirectMessagesOption(core, agent, opt, busy, failure, dmView) }; Unit }
                            GroupRow(
                                title = dmFromText(opt),
                                leading = { RadioButton(selected = view?.dmFrom == opt, onClick = choose) },
                                chevron = false,
                                divider = i < DmFrom.entries.lastIndex,
                                onClick = choose,
                            )
                        }
                    }
                }

                ListGroup(title = "Control") {
                    // The switch shows the current state; the helper sends its opposite.
                    val paused = agent.state == AgentState.Paused
                    // The switch's new value is ignored: setAgentPaused receives the state as it
                    // is now, so a paused agent sends true and a running one false.
                    GroupRow(
                        title = "Paused",
                        subtitle = "A paused agent reads nothing and answers no one.",
                        trailing = { Switch(checked = paused, onCheckedChange = { scope.launch { setAgentPaused(core, agent, paused) } }) },
                        chevron = false,
                        divider = false,
                    )
                }

                ListGroup(title = "Who can give it commands") {
                    // Any entry other than OnlyOperator is labelled "Everyone in the chat".
                    CommandAcl.entries.forEachIndexed { i, acl ->
                        val choose = { scope.launch { setAgentAcl(core, agent, acl) }; Unit }
                        GroupRow(
                            title = if (acl == CommandAcl.OnlyOperator) "Only you" else "Everyone in the chat",
                            leading = { RadioButton(selected = agent.commandAcl == acl, onClick = choose) },
                            chevron = false,
                            divider = i < CommandAcl.entries.lastIndex,
                            onClick = choose,
                        )
                    }
                }

                ListGroup(title = "Where what it reads goes") {
                    // Each option's row shows its icon tinted with that egress's own colour, and
                    // its wording also depends on the agent's vendor.
                    Egress.entries.forEachIndexed { i, e ->
                        val choose = { scope.launch { updateAgentEgress(core, agent, e) }; Unit }
                        GroupRow(
                            title = egressText(e, agent.egressVendor),
                            leading = { RadioButton(selected = agent.egress == e, onClick = choose) },
                            trailing = { Icon(egressIcon(e), contentDescription = null, tint = Q.colors.egress(e)) },
                            chevron = false,
                            divider = i < Egress.entries.lastIndex,
                            onClick = choose,
                        )
                    }
                }
            }

            // This group shows to anyone who can see the page, not only the operator; BudgetRow
            // decides per chat whether the editing fields appear.
            if (chats.isNotEmpty()) {
                ListGroup(title = "Budget in each chat") {
                    chats.forEachIndexed { i, conv ->
                        BudgetRow(conv, agent, last = i == chats.lastIndex, onOpen = { nav.open(Route.Chat(conv.id), twoPane) })
                    }
                }
            }

            if (canRemove) {
                Spacer(Modifier.height(24.dp))
                OutlinedButton(
                    onClick = { scope.launch { prepareAgentRemoval(busy, failure, core, agent, confirmRemove, confirmOfflineRemove) } },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Remove ${agent.name}", color = MaterialTheme.colorScheme.error) }
            }
        }
    }

    // Removal asks first; which question depends on whether its computer is online.
    if (confirmRemove.value || confirmOfflineRemove.value) {
        // If both flags are set, the offline wording and "Remove anyway" take priority.
        val offline = confirmOfflineRemove.value
        val dismiss = { confirmRemove.value = false; confirmOfflineRemove.value = false }
        // The confirm button closes the dialog before the removal starts, so a refusal appears
        // under the Message button with no dialog left open.
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Remove ${agent.name}?") },
            text = {
                Text(
                    if (offline) {
                        "Its computer is offline, so it may keep running there until that computer is next " +
                            "online. It leaves every chat now and can't read anything new."
                    } else {
                        "It leaves every chat and can't read anything new. What it already read stays with its owner."
                    },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    dismiss()
                    // Pops the page on success; a refusal shows under the Message button.
                    scope.launch { revokeAgentWithNav(core, agent, nav, busy, failure) }
                }) { Text(if (offline) "Remove anyway" else "Remove") }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("Cancel") } },
        )
    }
}

/** The agent's budget in [conv]; where you own or run the chat, fields to set or clear it. */
@Composable
private fun BudgetRow(conv: Conversation, agent: Agent, last: Boolean, onOpen: () -> Unit) {
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    // A null entry means the agent has no budget in this chat; otherwise the subtitle reads like
    // "500 tokens per day".
    val current = conv.budgets[agent.id]
    // Only the last chat's row gets a divider, and only when no editing fields follow it.
    GroupRow(
        title = conv.title,
        subtitle = current?.let { "${it.tokens} tokens per ${it.per}" } ?: "No budget",
        chevron = false,
        divider = last && !(conv.ownedByYou || conv.youAreAdmin),
        onClick = onOpen,
    )
    // Readers who neither own nor run the chat see just the summary row.
    if (!(conv.ownedByYou || conv.youAreAdmin)) return
    // Keyed on the chat and the saved budget, both fields reset to the saved values whenever those
    // change, for example after Save or Clear; with no budget they start blank and "day".
    val tokens = remember(conv.id, current) { mutableStateOf(current?.tokens?.toString() ?: "") }
    val per = remember(conv.id, current) { mutableStateOf(current?.per ?: "day") }
    Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 12.dp)) {
        // Nine digits at most means 999999999, below Int.MAX_VALUE of 2147483647; ten digits could
        // pass it.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Digits only, and no more than an Int holds.
            OutlinedTextField(
                value = tokens.value,
                onValueChange = { tokens.value = it.filter { c -> c in '0'..'9' }.take(9) },
                modifier = Modifier.width(160.dp),
                label = { Text("Tokens") },
                singleLine = true,
            )
            // Only "day" and "week" are offered, so a saved period other than these leaves both
            // chips unselected until one is picked.
            listOf("day", "week").forEach { p ->
                FilterChip(selected = per.value == p, onClick = { per.value = p }, label = { Text("per $p") })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Save needs at least one digit; setAgentBudget receives the field states themselves
            // rather than their current text.
            TextButton(
                onClick = { scope.launch { setAgentBudget(core, conv, agent, tokens, per) } },
                enabled = tokens.value.isNotEmpty(),
            ) { Text("Save") }
            // Clear is offered only when a budget is already saved.
            if (current != null) {
                TextButton(onClick = { scope.launch { clearAgentBudget(core, conv, agent) } }) { Text("Clear") }
            }
        }
    }
}

/** Words for who may open a direct chat with the agent. */
private fun dmFromText(d: DmFrom): String = when (d) {
    // The when covers every DmFrom entry with no else branch, so adding an entry won't compile
    // until it gets its words here.
    DmFrom.Owner -> "Only you"
    DmFrom.Groups -> "People in its chats"
    DmFrom.Anyone -> "Anyone"
}
