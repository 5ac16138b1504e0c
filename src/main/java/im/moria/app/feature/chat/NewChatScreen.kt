/*
 * Shows a form for starting a conversation: a title field, checkable lists of workspace people and
 * agents, and a button that creates the chat. The title and the two selections are remembered
 * state, and the selections are sets of ids. Tapping a row or its checkbox adds the id to its set
 * or removes it. Creating the chat calls core.createConversation with the title and both id lists
 * inside a coroutine, then calls nav.replaceTop with the returned id.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.core.plainError
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.model.PrincipalKind
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.Avatar
import im.moria.app.ui.EgressChip
import im.moria.app.ui.GroupRow
import im.moria.app.ui.ListGroup
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import kotlinx.coroutines.launch

@Composable
fun NewChatScreen() {
    val nav = LocalNav.current
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val ws by rememberWorkspace()
    // onValueChange keeps only the first 40 characters, so pasting 50 characters stores the first
    // 40.
    var title by remember { mutableStateOf("") }
    // Sets keep each id at most once. Every toggle builds a new set and assigns it, and that
    // assignment is what triggers recomposition.
    var pickedAgents by remember { mutableStateOf(setOf<String>()) }
    var pickedPeople by remember { mutableStateOf(setOf<String>()) }
    // Set while the chat is being created, so a second tap can't create another.
    var busy by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }

    // imePadding lifts the whole column, including the bottom button, above the on-screen
    // keyboard.
    Column(Modifier.fillMaxSize().imePadding()) {
        QTopBar("New chat", onBack = { nav.pop() })
        // weight(1f) gives the scrolling lists all the height left over, which keeps the Create
        // button pinned below them.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            OutlinedTextField(
                value = title, onValueChange = { title = it.take(40) },
                label = { Text("e.g. Apartment research") },
                singleLine = true,
                shape = MaterialTheme.shapes.small,
                modifier = Modifier.fillMaxWidth(),
            )
            // People first
            val others = ws.people.filter { !it.isYou && !it.left }
            // The list leaves out your own entry and anyone who has left. If nobody remains, a
            // hint appears in place of the rows.
            ListGroup(title = "People") {
                if (others.isEmpty()) {
                    Text("Nobody else yet. You can invite people once the chat exists.",
                        modifier = Modifier.padding(16.dp), color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium)
                }
                // Only rows before the last one get a divider. With three people, rows 0 and 1 get
                // one and row 2 does not.
                others.forEachIndexed { i, p ->
                    GroupRow(title = p.name, subtitle = "@${p.handle}", chevron = false, divider = i < others.lastIndex,
                        leading = { Avatar(p.name, PrincipalKind.Human, 32.dp, id = p.id) },
                        trailing = { Checkbox(pickedPeople.contains(p.id), { pickedPeople = if (it) pickedPeople + p.id else pickedPeople - p.id }) },
                        onClick = { pickedPeople = if (p.id in pickedPeople) pickedPeople - p.id else pickedPeople + p.id })
                }
            }
            ListGroup(title = "Agents") {
                // With no agents, the group offers a button that pushes the ConnectAgent route.
                if (ws.agents.isEmpty()) Column(Modifier.padding(16.dp)) {
                    Text("You haven't connected an agent yet.", color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = { nav.push(Route.ConnectAgent) }, contentPadding = PaddingValues(0.dp)) { Text("Connect an agent") }
                }
                // Works like the people list: the checkbox and a tap on the row both toggle the
                // same id in pickedAgents.
                ws.agents.forEachIndexed { i, a -> GroupRow(
                    title = a.name, subtitle = a.model, chevron = false, divider = i < ws.agents.lastIndex,
                    leading = { Avatar(a.name, PrincipalKind.Agent, 32.dp, egress = a.egress, id = a.id) },
                    trailing = { Row(verticalAlignment = Alignment.CenterVertically) { EgressChip(a.egress, a.egressVendor); Checkbox(a.id in pickedAgents, { pickedAgents = if (it) pickedAgents + a.id else pickedAgents - a.id }) } },
                    onClick = { pickedAgents = if (a.id in pickedAgents) pickedAgents - a.id else pickedAgents + a.id }
                ) }
            }
            Text("You can invite people once the chat exists.", modifier = Modifier.padding(top = 16.dp),
                color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
        }
        failure?.let { Text(it, Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.error) }
        // navigationBarsPadding keeps the button clear of the system navigation bar.
        Box(Modifier.padding(20.dp).navigationBarsPadding()) {
            // Only a non-blank title is required. Picking nobody is allowed, so a chat can be
            // created with no other members.
            PrimaryButton("Create chat", enabled = title.isNotBlank(), loading = busy, onClick = {
                busy = true
                scope.launch {
                    // The call runs in a scope tied to this composition, so leaving the screen
                    // cancels it. The lists follow the sets' iteration order. A failure is shown
                    // above the button, which can then be tapped again.
                    failure = null
                    val id = try {
                        core.createConversation(title, pickedAgents.toList(), pickedPeople.toList())
                    } catch (t: Throwable) {
                        failure = "Couldn't create the chat. " + plainError(t); busy = false
                        return@launch
                    }
                    // Navigation runs only after createConversation returns an id.
                    nav.replaceTop(Route.Chat(id))
                }
            })
        }
    }
}
