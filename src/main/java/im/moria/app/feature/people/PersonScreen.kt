/*
 * Shows one project member's page, built from the current workspace snapshot. It has a header, the
 * optional profile details, the actions, the agents this person operates, the group chats you
 * share, and, for managers, a role picker and a removal dialog. PersonScreen looks the person up
 * through rememberWorkspace and leaves the screen if they are missing. Actions call suspend
 * functions on core from a remembered coroutine scope and update the busy and failure state that
 * the buttons and error text read. Removal goes through a confirm dialog shown while the removing
 * flag is set, and ProfileDetails fills in the optional profile fields under the header.
 */
package im.moria.app.feature.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.BorderStroke
import im.moria.app.LocalCore
import im.moria.app.localTimeIn
import im.moria.app.model.ConversationKind
import im.moria.app.model.PersonProfile
import im.moria.app.model.PrincipalKind
import im.moria.app.model.Role
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.theme.forText
import im.moria.app.ui.Avatar
import im.moria.app.ui.EgressChip
import im.moria.app.ui.GroupRow
import im.moria.app.ui.Hero
import im.moria.app.ui.ListGroup
import im.moria.app.ui.LocalWindowClass
import im.moria.app.ui.QTopBar
import im.moria.app.ui.WindowClass
import kotlinx.coroutines.launch

/**
 * One person in the project. From here an owner or admin changes their role or
 * removes them from the project, and anyone starts a direct chat with them.
 */
@Composable
fun PersonScreen(personId: String) {
    val nav = LocalNav.current
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val ws by rememberWorkspace()
    // twoPane is true only for the Expanded window class, and it is passed to every nav.open call
    // on this screen.
    val twoPane = LocalWindowClass.current == WindowClass.Expanded

    // An unknown id renders nothing. LaunchedEffect runs the pop as an effect after composition
    // rather than during it, and keying it on Unit stops it restarting on recomposition. The
    // return then leaves the composable early.
    val person = ws.person(personId) ?: run {
        LaunchedEffect(Unit) { nav.pop() }
        return
    }
    val me = ws.me
    // All three conditions must hold: the viewer is Owner or Admin, the target is not the viewer,
    // and the target is not an Owner. For example, an Admin viewing another Admin gets true, and
    // anyone viewing the Owner gets false. A null me gives false, since a null role matches
    // neither value.
    val canManage = (me?.role == Role.Owner || me?.role == Role.Admin) && !person.isYou && person.role != Role.Owner
    // The agents this person runs, and the chats you share with them.
    val agents = ws.agents.filter { it.operatorId == person.id }
    // Only Group conversations count here, so a direct chat with this person is never listed.
    val shared = ws.conversations.filter { it.kind == ConversationKind.Group && person.id in it.personIds }

    // busy is shared by the Message and Remove calls, but only the Message button reads it through
    // enabled.
    val busy = remember { mutableStateOf(false) }
    // Holds the message of the last failed call. It is cleared at the start of each new attempt so
    // an old error does not stay on screen.
    val failure = remember { mutableStateOf<String?>(null) }
    // While true, the removal dialog at the end of PersonScreen is shown.
    var removing by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        QTopBar(title = person.name, onBack = { nav.pop() })
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 40.dp),
        ) {
            Hero(
                avatar = { Avatar(person.name, PrincipalKind.Human, 84.dp, id = person.id) },
                name = {
                    val nameText = if (person.isYou) "${person.name} (you)" else person.name
                    Text(nameText, style = MaterialTheme.typography.headlineSmall.forText(nameText))
                },
            ) {
                // A blank handle is shown as the fallback text after the @, never as a bare @.
                Text(
                    "@${person.handle.ifBlank { "no username yet" }}",
                    color = Q.colors.inkSoft,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(4.dp))
                // A person who has left shows that note instead of their role.
                Text(
                    if (person.left) "No longer in your chats" else person.role.label,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // A null profile shows no details block at all.
            person.profile?.let { ProfileDetails(it) }

            // Yourself: there is nothing to do to you here, save edit your own
            // profile.
            if (person.isYou) {
                TextButton(
                    onClick = { nav.open(Route.EditProfile, twoPane) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Edit profile") }
            } else {
                // Start a direct chat, with the remove action alongside it.
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Button(
                        onClick = {
                            scope.launch {
                                // busy is set before the call and cleared after it, so the Message
                                // button stays disabled while openDirectChat runs. On success, the
                                // returned value becomes the chat id for Route.Chat.
                                openDirectChat(busy, failure, nav, core, person, twoPane)
                            }
                        },
                        shape = RoundedCornerShape(50),
                        enabled = !busy.value,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Q.colors.ink,
                            contentColor = Q.colors.onInk,
                        ),
                    ) { Text("Message") }
                    // This button only opens the confirm dialog; the removal itself runs from the
                    // dialog's confirm action.
                    if (canManage) {
                        OutlinedButton(
                            onClick = { removing = true },
                            shape = RoundedCornerShape(50),
                            border = BorderStroke(1.5.dp, Q.colors.border),
                        ) { Text("Remove") }
                    }
                }
                failure.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    "Direct chats are encrypted end to end between the two of you.",
                    modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
                    style = MaterialTheme.typography.bodySmall,
                    color = Q.colors.inkSoft,
                    textAlign = TextAlign.Center,
                )
            }

            // The title switches wording, so viewing yourself reads "Agents you run".
            ListGroup(title = "Agents ${if (person.isYou) "you run" else "they run"}") {
                // When the list is empty, the note is shown and the loop below draws no rows.
                if (agents.isEmpty()) {
                    Text(
                        "None in the chats you share.",
                        modifier = Modifier.padding(16.dp),
                        color = Q.colors.inkSoft,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                agents.forEachIndexed { i, agent ->
                    val sub = agent.bio.ifBlank { agent.model.ifBlank { null } }
                    // showDivider is false only on the last row. For example, with three agents
                    // lastIndex is 2, so rows 0 and 1 get dividers.
                    GroupRow(
                        title = agent.name,
                        subtitle = sub,
                        leading = { Avatar(agent.name, PrincipalKind.Agent, 36.dp, egress = agent.egress, id = agent.id) },
                        chevron = false,
                        trailing = { EgressChip(agent.egress, agent.egressVendor) },
                        divider = i < agents.lastIndex,
                        onClick = { nav.open(Route.AgentDetail(agent.id), twoPane) },
                    )
                }
            }

            ListGroup(title = "Chats you share") {
                if (shared.isEmpty()) {
                    Text(
                        "None.",
                        modifier = Modifier.padding(16.dp),
                        color = Q.colors.inkSoft,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                shared.forEachIndexed { i, conv ->
                    GroupRow(
                        title = conv.title,
                        divider = i < shared.lastIndex,
                        onClick = { nav.open(Route.Chat(conv.id), twoPane) },
                    )
                }
            }

            // Owners and admins can add someone else to chats from here.
            if ((me?.role == Role.Owner || me?.role == Role.Admin) && !person.isYou) {
                // This condition, unlike canManage, does not exclude Owner targets. So an owner or
                // admin can add an Owner to chats here even though they cannot change that Owner's
                // role or remove them.
                AddToChatsSection(person)
            }

            if (canManage) {
                ListGroup(title = "Role") {
                    // Owner is never offered as a choice. divider uses i < 2 because the list
                    // has exactly three entries. Both the radio button and the row call setRole
                    // without touching busy; a failed change shows its message under the actions.
                    listOf(Role.Admin, Role.Member, Role.Observer).forEachIndexed { i, r ->
                        GroupRow(
                            title = r.label,
                            subtitle = r.summary,
                            leading = { RadioButton(selected = person.role == r, onClick = { scope.launch { setRoleOnPerson(core, person, r, failure) } }) },
                            chevron = false,
                            divider = i < 2,
                            onClick = { scope.launch { setRoleOnPerson(core, person, r, failure) } },
                        )
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the main Column and appears only while removing is true.
    if (removing) {
        AlertDialog(
            onDismissRequest = { removing = false },
            title = { Text("Remove ${person.name}?") },
            text = {
                val s = if (agents.isNotEmpty()) " The agents they run (${agents.joinToString { it.name }}) leave those chats with them." else ""
                Text("They leave every chat in this project and can't read anything new. What they already read stays with them.$s")
            },
            confirmButton = {
                TextButton(onClick = {
                    removing = false
                    scope.launch {
                        // removing is cleared before launching, so the dialog closes at once. On
                        // success the screen pops because the person is gone. On failure the
                        // message appears under the action buttons, which exist here because
                        // canManage requires someone other than you.
                        deletePerson(core, person, nav, busy, failure)
                    }
                }) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { removing = false }) { Text("Cancel") } },
        )
    }
}

/**
 * What the person chose to say about themselves: their pronouns, their local
 * time, their status, about text and links. The fields a person leaves blank
 * simply do not appear.
 */
@Composable
private fun ProfileDetails(pr: PersonProfile) {
    val uriHandler = LocalUriHandler.current
    // Without a time zone there is no local time, and only the pronouns can fill the detail line.
    val now = pr.timeZone?.let { localTimeIn(it) }
    // Pronouns and local time are joined with " · ", and any missing part is dropped. For example,
    // pronouns "she/her" with a time of 14:05 give "she/her · local time 14:05". If both are
    // absent the result is an empty string, which the check below hides.
    val detail = listOfNotNull(pr.pronouns, now?.let { "local time $it" }).joinToString(" · ")
    Column(
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (detail.isNotEmpty()) {
            Text(
                detail,
                color = Q.colors.inkSoft,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // What they are doing.
        pr.status?.let { Text(it, style = MaterialTheme.typography.bodyMedium.forText(it), color = MaterialTheme.colorScheme.onSurface) }
        // The about text is centred, and its style goes through forText like the status line above
        // it.
        pr.about?.let {
            Text(
                it,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium.forText(it),
            )
        }
        // Their links; without a label the bare address is shown.
        for ((url, label) in pr.links) {
            // Tapping opens the full, unmodified url through the platform URI handler.
            TextButton(onClick = { uriHandler.openUri(url) }) {
                Text(label ?: url.removePrefix("https://").trimEnd('/'))
            }
        }
    }
}
