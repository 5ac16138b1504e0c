/*
 * The Agents tab: agents waiting for approval to join, the project's agents with their state and
 * where what they read goes, connecting a new one, and a search of the public agent directory.
 */
package im.moria.app.feature.agents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.model.AgentState
import im.moria.app.model.PrincipalKind
import im.moria.app.model.PublicAgent
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.AgentStatus
import im.moria.app.ui.Avatar
import im.moria.app.ui.EgressChip
import im.moria.app.ui.GroupRow
import im.moria.app.ui.LocalWindowClass
import im.moria.app.ui.SectionLabel
import im.moria.app.ui.WindowClass
import kotlinx.coroutines.launch

/**
 * Builds the tab as one lazy list: pending join requests, the workspace's agents, the connect row,
 * then the directory search field, its error line and its results. The search state (query, busy
 * flag, error text, results) is remembered here, so it lasts only while this composition does.
 */
@Composable
fun AgentsTab() {
    val core = LocalCore.current
    val nav = LocalNav.current
    val ws = rememberWorkspace()
    val scope = rememberCoroutineScope()
    // True only for the Expanded window class; it is passed to nav.open when an agent row is
    // tapped.
    val twoPane = LocalWindowClass.current == WindowClass.Expanded
    val query = remember { mutableStateOf("") }
    // busy, status and results are handed as state objects to runAgentSearch, so that function can
    // write them from its coroutine. busy also disables the search button while it is set.
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<PublicAgent>>(emptyList()) }
    // Computer pairings are reviewed in the connect flow; the rest are agents asking to join.
    val pending = ws.value.enrollments.filter { !it.computer }
    // Clears the previous error first, then runs the search in this composition's scope. The
    // trailing Unit makes the lambda return Unit instead of the launched Job, so it fits
    // IconButton's onClick.
    val search = {
        status.value = ""
        scope.launch { runAgentSearch(busy, core, query, status, results) }
        Unit
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 12.dp)) {
        if (pending.isNotEmpty()) {
            item { SectionLabel("Waiting for your approval", Modifier.padding(start = 16.dp, top = 8.dp)) }
            // Rows are keyed by enrollment id, so each row keeps its identity as requests arrive
            // or are answered. Tapping one pushes the review screen for that id.
            items(pending, key = { it.id }) { e ->
                GroupRow(
                    e.proposedName,
                    "${e.app.label} on ${e.machine}",
                    leading = { Avatar(e.proposedName, PrincipalKind.Agent, egress = e.egress) },
                    onClick = { nav.push(Route.ReviewEnrollment(e.id)) },
                )
            }
        }
        item { SectionLabel("Agents", Modifier.padding(start = 16.dp, top = 8.dp)) }
        // A paused agent gets a dimmed avatar. The trailing column stacks its state above the chip
        // showing where its reads go.
        items(ws.value.agents, key = { it.id }) { a ->
            GroupRow(
                a.name,
                "run by ${ws.value.ownerName(a)}",
                leading = { Avatar(a.name, PrincipalKind.Agent, egress = a.egress, dimmed = a.state == AgentState.Paused, id = a.id) },
                trailing = {
                    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        AgentStatus(a.state)
                        EgressChip(a.egress, a.egressVendor)
                    }
                },
                onClick = { nav.open(Route.AgentDetail(a.id), twoPane) },
            )
        }
        item {
            GroupRow("Connect an agent", "From an AI app on your computer, or one you build", icon = Icons.Outlined.Add, onClick = { nav.push(Route.ConnectAgent) })
        }
        item { SectionLabel("Find an agent", Modifier.padding(start = 16.dp, top = 16.dp)) }
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    query.value, { query.value = it }, Modifier.weight(1f),
                    label = { Text("Search the directory") }, singleLine = true,
                )
                // The button is enabled only for a non-blank query while no search is marked busy,
                // so an empty query never reaches runAgentSearch.
                IconButton(onClick = search, enabled = query.value.isNotBlank() && !busy.value) { Icon(Icons.Outlined.Search, "Search") }
            }
        }
        // The error line shows only for non-empty text. Each search clears it before it starts, so
        // an old error goes away when a new search begins.
        if (status.value.isNotEmpty()) {
            item { Text(status.value, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
        }
        // These rows share the LazyColumn with enrollment and agent rows keyed by plain ids, and
        // keys must be unique in one list. The "dir-" prefix keeps a handle that equals one of
        // those ids from clashing. The rows have no onClick, so the chevron is turned off.
        items(results.value, key = { "dir-" + it.handle }) { p ->
            GroupRow("@${p.handle}", p.bio, leading = { Avatar(p.handle, PrincipalKind.Agent) }, chevron = false)
        }
    }
}
