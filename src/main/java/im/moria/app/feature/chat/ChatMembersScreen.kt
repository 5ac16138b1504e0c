/*
 * Draws the members and settings screen for one conversation, reading it from the workspace and
 * drawing nothing when the id is not found. State remembered per conversationId (removing,
 * failure, busy, addingPeople, deleting) is shared between the scrolling column and the two
 * AlertDialogs drawn after it. Setting removing or deleting opens the matching dialog, and setting
 * it back to null closes it. Changes go through the core: adding an agent and flipping a policy
 * switch are launched on the composition's coroutine scope, while removal and deletion are handed
 * to helpers along with the busy and failure state. Sections that manage the chat appear only for
 * an Owner or Admin.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.NotifySettings
import im.moria.app.rememberWorkspace
import im.moria.app.feature.agents.AgentAdderDialog
import im.moria.app.feature.agents.AllowOthersDialog
import im.moria.app.feature.agents.rememberAgentAdder
import im.moria.app.feature.people.AddPeopleDialog
import im.moria.app.core.MoriaCore
import im.moria.app.model.Agent
import im.moria.app.model.AgentState
import im.moria.app.model.Conversation
import im.moria.app.model.ConversationKind
import im.moria.app.model.Egress
import im.moria.app.model.Person
import im.moria.app.model.PrincipalKind
import im.moria.app.model.Role
import im.moria.app.model.WorkspaceState
import im.moria.app.model.runByLine
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.theme.Q
import im.moria.app.theme.forText
import im.moria.app.ui.AgentStatus
import im.moria.app.ui.Avatar
import im.moria.app.ui.EgressChip
import im.moria.app.ui.GroupRow
import im.moria.app.ui.Hero
import im.moria.app.ui.ListGroup
import im.moria.app.ui.LocalWindowClass
import im.moria.app.ui.QTopBar
import im.moria.app.ui.SecondaryButton
import im.moria.app.ui.WindowClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All per-chat state below is keyed on conversationId, so opening a different chat starts with
 * closed dialogs and no error instead of carrying them over.
 */
@Composable
fun ChatMembersScreen(conversationId: String) {
    // nav is used for going back, pushing the invite route, and is handed to the row and delete
    // helpers.
    val nav = LocalNav.current
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val workspace = rememberWorkspace()
    val ws by workspace
    // twoPane is true only for the Expanded window class, and it is passed on to the people and
    // agent row helpers.
    val twoPane = LocalWindowClass.current == WindowClass.Expanded
    // Returns before drawing anything while the workspace has no conversation with this id, so the
    // remembered state below is not created in that case.
    val conv = ws.conversation(conversationId) ?: return
    // Ids with no matching person or agent are dropped, so counts and rows cover only resolved
    // members; for example, three personIds with one unknown give "2 people".
    val people = conv.personIds.mapNotNull { ws.person(it) }
    val agents = conv.agentIds.mapNotNull { ws.agent(it) }
    // Your agents not yet here, each addable as a participant.
    val addable = ws.agents.filter { it.id !in conv.agentIds && it.operatorId == ws.me?.id }
    // Who may manage the chat. Anyone may leave on their own.
    val me = ws.me
    // When there is no current identity, me is null and canManage is false, which hides every
    // management section.
    val canManage = me?.role == Role.Owner || me?.role == Role.Admin

    // The member being removed, awaiting confirmation.
    val removing = remember(conversationId) { mutableStateOf<String?>(null) }
    // failure holds the last error text shown above the lists, and null shows nothing; busy is
    // shared by the removal and deletion helpers.
    val failure = remember(conversationId) { mutableStateOf<String?>(null) }
    // busy starts false for each conversation and is read and written only inside the helpers it
    // is passed to.
    val busy = remember(conversationId) { mutableStateOf(false) }
    // Whether the add-people dialog is showing.
    val addingPeople = remember(conversationId) { mutableStateOf(false) }
    // deleting has three states: null means the confirm dialog is closed, false means delete for
    // yourself only, and true means delete for everyone.
    val deleting = remember(conversationId) { mutableStateOf<Boolean?>(null) }

    Column(Modifier.fillMaxSize()) {
        // The subtitle repeats the chat title, and back pops one entry off the navigation stack.
        QTopBar("Who's here", subtitle = conv.title, onBack = { nav.pop() })
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 32.dp),
        ) {
            // One screen for both kinds of chat.
            Hero(
                avatar = { ChatMark(conv, people, agents, ws.me, size = 84.dp) },
                name = { Text(conv.title, style = MaterialTheme.typography.headlineSmall.forText(conv.title)) },
                detail = {
                    val line = buildString {
                        // Each part picks singular or plural from its own count; 1 person and 2
                        // agents read "1 person and 2 agents", and with no agents the clause is
                        // left out, as in "3 people".
                        append("${people.size} ").append(if (people.size == 1) "person" else "people")
                        if (agents.isNotEmpty()) append(" and ${agents.size} ").append(if (agents.size == 1) "agent" else "agents")
                    }
                    Text(line, color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium)
                },
            )
            // Shown only while failure is non-null; both delete rows clear it before opening the
            // confirm dialog, so an old error does not stay next to a new attempt.
            failure.value?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                )
            }
            // group controls the guidance section, the delete subtitle, the delete-for-everyone
            // row and the wording of both dialogs.
            val group = conv.kind == ConversationKind.Group

            // The row helper gets removing, busy and failure, the same state that the removal
            // dialog at the end of this function reads.
            ListGroup(title = "People") { PeopleListContent(people, canManage, group, addingPeople, nav, twoPane, failure, removing, busy) }
            // The dialog stays open while addingPeople is true, and dismissing it sets the flag
            // back to false.
            if (addingPeople.value) {
                AddPeopleDialog(
                    conversationId = conversationId,
                    onInvite = { invitePeople(nav, conversationId, addingPeople) },
                    onDismiss = { addingPeople.value = false },
                )
            }

            // The agent rows get the workspace and the same shared state as the people rows, so
            // they feed the one removal dialog.
            ListGroup(title = "Agents") { AgentsListContent(agents, conversationId, nav, twoPane, workspace, canManage, failure, removing, busy) }

            // The guidance section appears only for group chats.
            if (group) {
                // What group chats tell agents about themselves.
                ListGroup(title = "Guidance for agents") { InstructionsRow(conv, nav, conversationId, workspace) }
            }

            // Add one of your agents as a participant.
            if (addable.isNotEmpty()) {
                // Only your own agents that are not yet in conv.agentIds are offered here, and the
                // whole group is hidden when that list is empty.
                ListGroup(title = "Add one of your agents") {
                    // Each Add launches core.addAgentToChat without setting busy or failure, and a
                    // row leaves this list only once the workspace shows the agent in
                    // conv.agentIds.
                    addable.forEachIndexed { i, a ->
                        GroupRow(
                            title = a.name,
                            subtitle = a.model.ifBlank { null },
                            leading = { Avatar(a.name, PrincipalKind.Agent, size = 32.dp, egress = a.egress, id = a.id) },
                            chevron = false,
                            trailing = {
                                TextButton(onClick = {
                                    scope.launch { addAgentToChat(core, conversationId, a) }
                                }) { Text("Add") }
                            },
                            divider = i < addable.lastIndex,
                        )
                    }
                    // This note is drawn once, below the last agent row.
                    Text(
                        "Everyone here will see the agent and where it sends messages. It can only read messages from the moment it joins.",
                        color = Q.colors.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }

            // How this chat reaches this device.
            ListGroup(title = "Notifications on this device") {
                // The mode is read from NotifySettings once per conversation and then kept
                // locally. Each tap writes both the local state and NotifySettings, so the
                // selection changes at once without reading storage again.
                val mode = remember(conversationId) { mutableStateOf(NotifySettings.get(conversationId)) }
                Column(Modifier.padding(16.dp)) {
                    // Segments, not switches: one choice can only be one state.
                    val modes = listOf("all" to "All", "mentions" to "Mentions", "off" to "Off")
                    // The keys "all", "mentions" and "off" are what is stored. itemShape(i, size)
                    // gives only the first and last segments their outer rounded corners.
                    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                        modes.forEachIndexed { i, (key, label) ->
                            SegmentedButton(
                                selected = mode.value == key,
                                onClick = { selectNotifyMode(key, conversationId, mode) },
                                shape = SegmentedButtonDefaults.itemShape(i, modes.size),
                                label = { Text(label) },
                            )
                        }
                    }
                    // This spacing separates the segment row from the text that explains the
                    // chosen mode.
                    Spacer(Modifier.height(8.dp))
                    // Any value other than "mentions" or "off" shows the "all" text; a stored key
                    // outside the three would select no segment but still show that text.
                    Text(
                        when (mode.value) {
                            "mentions" -> "Messages for you, direct messages and approval requests alert you; the rest arrive quietly in Notification Center."
                            "off" -> "Nothing from this chat wakes your phone. Approval requests still show here when you open it."
                            else -> "Every message from someone else alerts you."
                        },
                        color = Q.colors.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Group chat settings.
            conv.policy?.let { policy ->
                if (canManage) {
                    // Only those who manage the chat may change these.
                    ListGroup(title = "Chat settings") {
                        // Each switch shows the policy currently in the workspace and sends the
                        // whole policy plus the new value to the core, so it flips once the
                        // updated conversation arrives.
                        GroupRow(
                            title = "Agents may talk to each other",
                            subtitle = "Off: an agent only acts on people. On: agents can ask each other for help, up to a few hops.",
                            chevron = false,
                            trailing = {
                                Switch(
                                    checked = policy.agentsMayAddressAgents,
                                    onCheckedChange = {
                                        scope.launch { setAgentsMayAddressAgents(core, conversationId, it, policy) }
                                    },
                                )
                            },
                        )
                        // When this is on, the subtitle promises that agents sending to a third
                        // party stay silent; the screen itself only passes the flag on.
                        GroupRow(
                            title = "Local agents only",
                            subtitle = "Agents that send messages to an AI company stay silent here.",
                            chevron = false,
                            trailing = {
                                Switch(
                                    checked = policy.localOnlyAgents,
                                    onCheckedChange = {
                                        scope.launch { setLocalOnlyAgents(core, conversationId, it, policy) }
                                    },
                                )
                            },
                        )
                        // This is the last row of the group, so it draws no divider.
                        GroupRow(
                            title = "Agents greet new people",
                            subtitle = "When someone joins, each agent says who it is and who runs it. Off: only a newly added agent introduces itself.",
                            chevron = false,
                            divider = false,
                            trailing = {
                                Switch(
                                    checked = policy.introduceToNewPeople,
                                    onCheckedChange = {
                                        scope.launch { setIntroduceToNewPeople(core, conversationId, it, policy) }
                                    },
                                )
                            },
                        )
                    }
                }
            }

            // Add an agent by its username.
            if (canManage) {
                // This section is drawn only for managers; the adder's two dialogs are composed
                // inside it, so they exist only while it is shown.
                ListGroup(title = "Add an agent by username") {
                    // One adder drives both dialogs, and start reports progress or errors back
                    // through the callback, which writes status.
                    val adder = rememberAgentAdder()
                    AgentAdderDialog(adder)
                    AllowOthersDialog(adder)
                    // handle, egress and status are remembered without a key, and egress defaults
                    // to ThirdParty until a chip is picked.
                    val handle = remember { mutableStateOf("") }
                    val egress = remember { mutableStateOf(Egress.ThirdParty) }
                    val status = remember { mutableStateOf<String?>(null) }
                    Column(Modifier.padding(16.dp)) {
                        // The input keeps only letters, digits and underscores and lowercases
                        // them, so typing "Bot-One" stores "botone". Any edit clears the previous
                        // status.
                        OutlinedTextField(
                            value = handle.value,
                            onValueChange = {
                                handle.value = it.filter { c -> c.isLetterOrDigit() || c == '_' }.lowercase()
                                status.value = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Username") },
                            prefix = { Text("@") },
                            singleLine = true,
                            shape = MaterialTheme.shapes.small,
                        )
                        // This spacing separates the username field from the egress explanation
                        // below it.
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Where does it send what it reads? Your claim, shown to everyone here, used only when the agent hasn't published its own details.",
                            color = Q.colors.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The chips act as a single choice because each one compares its own value
                        // with egress, and tapping a chip replaces it.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            for ((e, label) in listOf(
                                Egress.Local to "Stays local",
                                Egress.OwnerServer to "My server",
                                Egress.ThirdParty to "An AI company",
                            )) {
                                FilterChip(
                                    selected = egress.value == e,
                                    onClick = { selectEgress(e, egress) },
                                    label = { Text(label) },
                                )
                            }
                        }
                        // Status text that starts with "Added" uses the local color, and any other
                        // text is shown in the error color.
                        status.value?.let {
                            Text(
                                it,
                                color = if (it.startsWith("Added")) Q.colors.local
                                else MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // The button stays disabled until the handle has at least 3 characters, so
                        // "ab" cannot be sent. The second argument to start is always null from
                        // this screen.
                        SecondaryButton(
                            "Add agent",
                            onClick = {
                                adder.start(conversationId, null, handle.value, egress.value) { status.value = it }
                            },
                            enabled = handle.value.length >= 3,
                        )
                    }
                }
            }

            // Invite people.
            if (canManage) {
                Spacer(Modifier.height(24.dp))
                // This opens the invite route for this conversation on top of the current screen.
                SecondaryButton("Invite people", onClick = { nav.push(Route.Invite(conversationId)) })
            }

            // Both rows open the same dialog, and they differ only in the Boolean they write to
            // deleting.
            ListGroup(title = "Delete") {
                // The divider is drawn only when the delete-for-everyone row follows.
                GroupRow(
                    title = "Delete chat",
                    subtitle = if (group) "Leave it and remove it from your devices" else "Remove it from your devices",
                    icon = Icons.Outlined.Delete,
                    chevron = false,
                    titleColor = MaterialTheme.colorScheme.error,
                    subtitleColor = MaterialTheme.colorScheme.error,
                    divider = group && conv.ownedByYou,
                    onClick = { failure.value = null; deleting.value = false },
                )
                // Delete for everyone is offered only in group chats that you own.
                if (group && conv.ownedByYou) {
                    GroupRow(
                        title = "Delete for everyone",
                        subtitle = "Remove everyone and close the chat",
                        icon = Icons.Outlined.DeleteForever,
                        chevron = false,
                        titleColor = MaterialTheme.colorScheme.error,
                        subtitleColor = MaterialTheme.colorScheme.error,
                        divider = false,
                        onClick = { failure.value = null; deleting.value = true },
                    )
                }
            }
        }
    }

    // Confirms deleting the chat, for yourself or for everyone. The body names
    // this person's agents, which leave with them.
    deleting.value?.let { everyone ->
        val group = conv.kind == ConversationKind.Group
        // mine lists the agents in this chat that you run, and the dialog body for leaving a group
        // names them.
        val mine = agents.filter { it.operatorId == ws.me?.id }
        // Where deleting only hides the messages, say so.
        val kept = if (core.deleteErasesMessages) ""
            else " On this computer the messages stay in Moria's database, hidden."
        // Confirming is handed to DeleteButton with the shared state. The kept sentence is
        // added to the body only when core.deleteErasesMessages is false.
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = {
                DeleteButton(deleting, scope, busy, core, conversationId, everyone, nav, failure)
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Cancel") } },
            title = {
                Text(
                    if (everyone) "Delete ${conv.title} for everyone?" else "Delete ${conv.title}?",
                )
            },
            text = {
                val body = if (everyone)
                    "Everyone is removed and the chat closes. People keep what they already have, and agents can't un-read what they've seen."
                else if (group) {
                    // Names are joined with ", ", so agents Alpha and Beta give " Your agents here
                    // (Alpha, Beta) leave with you."; with none, the sentence is left out.
                    val yourAgents = if (mine.isNotEmpty()) " Your agents here (${mine.joinToString { it.name }}) leave with you." else ""
                    "You leave the chat and it's removed from your devices. The others keep it and everything already sent.$yourAgents"
                } else
                    "It's removed from your devices. ${conv.title} keeps their copy. It comes back if you message them again."
                Text(body + kept)
            },
        )
    }

    // Removing a member.
    removing.value?.let { id ->
        val agent = ws.agent(id)
        // The name falls back from the agent's name to the person's name, then to "them" when the
        // id matches neither.
        val name = agent?.name ?: ws.person(id)?.name ?: "them"
        // The agents this person runs here leave with them, so name them.
        val theirs = if (agent == null) agents.filter { it.operatorId == id } else emptyList()
        // This dialog stays up while removing holds an id, and Cancel or dismissing it sets
        // removing back to null.
        AlertDialog(
            onDismissRequest = { removing.value = null },
            confirmButton = {
                TextButton(onClick = { removeMember(scope, removing, core, conversationId, id, busy, failure) }) {
                    // The Remove button passes the id to removeMember along with the shared busy
                    // and failure state.
                    Text("Remove")
                }
            },
            dismissButton = { TextButton(onClick = { removing.value = null }) { Text("Cancel") } },
            title = { Text("Remove $name from ${conv.title}?") },
            text = {
                val body = if (agent != null) {
                    // For an agent: it stops reading here, but it cannot un-read
                    // what it already saw, and anything it already sent out to a
                    // model host cannot be recalled from there.
                    val vendor = agent.egressVendor ?: "its model"
                    "$name stops reading this chat. It can't un-read what it has already seen, or take back what it already sent to $vendor."
                } else {
                    // theirs is filled only when the removed id is a person, and it holds the
                    // agents whose operatorId is that id; it is empty for an agent.
                    val theirAgents = if (theirs.isNotEmpty()) " The agents they run here (${theirs.joinToString { it.name }}) leave with them." else ""
                    "They stop getting new messages here. They keep what they have already read.$theirAgents"
                }
                Text(body)
            },
        )
    }
}

/*
 * Renders a chat's members section inside a Column, giving one row per person and then an "Add
 * people" row only when canManage and isGroup are both true. The state holders come from the
 * caller, so row actions and the add row write to state the enclosing screen owns. Tapping "Add
 * people" only sets addingPeople to true.
 */
@Composable
private fun ColumnScope.PeopleListContent(
    people: List<Person>,
    canManage: Boolean,
    isGroup: Boolean,
    addingPeople: MutableState<Boolean>,
    nav: Navigator,
    twoPane: Boolean,
    failure: MutableState<String?>,
    removing: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    people.forEachIndexed { i, p ->
        val title = if (p.isYou) "${p.name} (you)" else p.name
        // listOfNotNull drops the absent note, so handle h gives just "@h", or "@h · Agents don't
        // read…" when excludeFromAgents is set.
        val subtitle = listOfNotNull(
            "@${p.handle}",
            if (p.excludeFromAgents) "Agents don't read this person's messages" else null,
        ).joinToString(" · ")
        // Only other people open a profile when tapped.
        val onClick: (() -> Unit)? = if (!p.isYou) {
            // Keyed remember reuses the click lambda across recompositions until nav, the person
            // or twoPane changes.
            remember(nav, p, twoPane) { { nav.open(Route.Person(p.id), twoPane) } }
        } else {
            null
        }
        // The divider is skipped only under the final row overall. With three people and no add
        // row, rows 0 and 1 get one, and row 2 does not.
        GroupRow(
            title = title,
            subtitle = subtitle,
            icon = null,
            leading = { Avatar(p.name, PrincipalKind.Human, 36.dp, id = p.id) },
            chevron = false,
            divider = i < people.lastIndex || canManage && isGroup,
            trailing = { PersonRowContent(p, canManage, failure, removing, busy) },
            onClick = onClick,
        )
    }
    // This must match the divider test above so the last person row gets a divider exactly when
    // this row follows.
    if (canManage && isGroup) {
        GroupRow(
            title = "Add people",
            subtitle = "From your other chats, or by username",
            icon = Icons.Outlined.PersonAdd,
            chevron = false,
            iconTint = MaterialTheme.colorScheme.primary,
            titleColor = MaterialTheme.colorScheme.primary,
            divider = false,
            onClick = remember(addingPeople) { { addingPeople.value = true } },
        )
    }
}

/*
 * Renders a conversation member's role label and, for managers, a remove button, plus a helper
 * that trades the add-people prompt for the invite route. The row never removes anyone itself; it
 * only writes shared MutableState that its caller observes.
 */
@Composable
private fun PersonRowContent(
    p: Person,
    canManage: Boolean,
    failure: MutableState<String?>,
    removing: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            p.role.label,
            color = Q.colors.inkSoft,
            style = MaterialTheme.typography.labelMedium,
        )
        // Managers may remove other members, but never themselves or the owner.
        if (canManage && !p.isYou && p.role != Role.Owner) {
            // A tap first clears any earlier failure, then records this member's id in removing.
            // The button is disabled while busy is true, so a second removal can't start
            // mid-operation.
            IconButton(
                onClick = {
                    failure.value = null
                    removing.value = p.id
                },
                enabled = !busy.value,
            ) {
                // Putting the member's name in the description tells screen readers apart from
                // each row's identical icon.
                Icon(
                    Icons.Outlined.RemoveCircleOutline,
                    contentDescription = "Remove ${p.name}",
                    tint = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}

// Closes the add-people prompt and opens the invite flow for this conversation.
private fun invitePeople(nav: Navigator, conversationId: String, addingPeople: MutableState<Boolean>) {
    // Reset before pushing, so the prompt is not left open behind the invite route.
    addingPeople.value = false
    nav.push(Route.Invite(conversationId))
}

/*
 * Renders the agent rows of one conversation inside a Compose column, reading workspace state for
 * per-agent message totals. The mutable failure, removing and busy states are owned by the caller
 * and only handed through to AgentRowContent, so every row's actions share them.
 */
@Composable
private fun ColumnScope.AgentsListContent(agents: List<Agent>, conversationId: String, nav: Navigator, twoPane: Boolean, ws: State<WorkspaceState>, canManage: Boolean, failure: MutableState<String?>, removing: MutableState<String?>, busy: MutableState<Boolean>) {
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
            subtitle = listOfNotNull(
                runByLine(a.trust, ws.value.ownerName(a)),
                a.model.ifBlank { null },
                a.bio.ifBlank { null },
                if (usedHere > 0) "$usedHere tokens used here (its own count)" else null,
            ).joinToString(" · "),
            leading = {
                Avatar(a.name, PrincipalKind.Agent, 36.dp, egress = a.egress, dimmed = a.state == AgentState.Paused, id = a.id)
            },
            active = false,
            divider = i < agents.lastIndex,
            trailing = {
                AgentRowContent(canManage, a, failure, removing, ws, busy)
            },
            onClick = {
                nav.open(Route.AgentDetail(a.id), twoPane)
            },
        )
    }
}

/*
 * Builds the trailing side of an agent's member row: a right-aligned column with the egress chip
 * above the status, then an optional remove icon button. The button's click handler passes the
 * agent and the failure and removing states to startRemoving, and the busy state decides whether
 * it is enabled.
 */
@Composable
private fun AgentRowContent(
    canManage: Boolean,
    agent: Agent,
    failure: MutableState<String?>,
    removing: MutableState<String?>,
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
        if (canManage || agent.operatorId == ws.value.me?.id) {
            // The lambda is remembered with failure, removing and agent as keys, so a changed
            // agent gets a fresh handler.
            val onRemove = remember(failure, removing, agent) { { startRemoving(agent, failure, removing) } }
            // While busy is true, the button stays visible but cannot be clicked.
            IconButton(onClick = onRemove, enabled = !busy.value) {
                Icon(
                    Icons.Outlined.RemoveCircleOutline,
                    "Remove ${agent.name}",
                    tint = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}

/*
 * Helpers for a chat's members and group-settings screen. Small handlers write to Compose state
 * holders that the caller owns, and the delete and remove actions launch suspend work on a
 * supplied scope. The same holders are shared across calls: `failure` is cleared before a removal
 * is confirmed, `removing` and `deleting` mark a pending confirmation, and `busy` disables the
 * delete button. Confirmation holders are reset to null before background work starts.
 */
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
    val editor = instr?.let { instructionsEditor(ws.value, it.editorId) } ?: ""
    GroupRow(
        title = "Group instructions",
        subtitle = instructionsSummary(instr, editor),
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
    NotifySettings.set(conversationId, key)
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
            scope.launch { deleteConversation(core, conversationId, everyone, nav, busy, failure) }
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
    scope.launch { removeFromChat(core, conversationId, id, busy, failure) }
}
