/*
 * Shows the live status of one paired computer, fetched through core.hostStatus, and sends
 * commands to it through core.hostCommand. ComputerScreen finds the host in the workspace and
 * loads its status on entry. It draws the status, error and notice, and hands its act function
 * down to AgentControls. Each act sets busy to a key and awaits the command. It then either
 * records the error, or shows the done notice and reloads the status. Rows compare busy with their
 * own keys to show spinners, and some controls stay inert while any action is running.
 */
package im.moria.app.feature.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.HostAgentView
import im.moria.app.model.HostStatusView
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.GroupRow
import im.moria.app.ui.ListGroup
import im.moria.app.ui.Panel
import im.moria.app.ui.QTopBar
import kotlinx.coroutines.launch

/**
 * These presets are sent as the tools value of agent.set. FULL includes Edit, Write and Bash,
 * which the full check in AgentControls looks for, so after a reload the switch reads on;
 * READ_ONLY has none of them, so it reads off.
 */
private const val READ_ONLY = "Read Grep Glob"
private const val FULL = "Read Grep Glob Edit Write Bash"

/** Status of one computer's moria, with controls for its agents. */
@Composable
fun ComputerScreen(hostId: String) {
    val nav = LocalNav.current
    val core = LocalCore.current
    val ws by rememberWorkspace()
    val scope = rememberCoroutineScope()
    // The host is looked up again on every recomposition, so removing it from the workspace, for
    // example through forgetHost, leads to the branch below.
    val host = ws.hosts.firstOrNull { it.id == hostId }
    if (host == null) {
        // The pop runs in an effect rather than during composition, and the return means nothing
        // below is composed for a missing host. It pops only while this screen is still on top, so
        // a Forget that already popped it is not followed by a second pop.
        LaunchedEffect(Unit) { if (nav.current == Route.Computer(hostId)) nav.pop() }
        return
    }
    // Null means no answer has arrived yet. A failed reload keeps the previous status, so old data
    // stays on screen under the error panel.
    val statusState = remember { mutableStateOf<HostStatusView?>(null) }
    val status by statusState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Key of the action in flight, if any.
    var busy by remember { mutableStateOf<String?>(null) }
    // This is replaced by each successful action's done text, so an action with no done text
    // clears it.
    var notice by remember { mutableStateOf<String?>(null) }

    suspend fun load() = loadComputerScreen(errorState, core, hostId, statusState)

    // hostCommand yields an error string, or null on success. busy is cleared whatever the
    // outcome. On failure there is no reload and the old notice stays.
    fun act(
        key: String,
        cmd: String,
        args: Map<String, String> = emptyMap(),
        done: String? = null,
    ) = scope.launch {
        busy = key
        val e = core.hostCommand(hostId, cmd, args)
        busy = null
        if (e != null) {
            error = e
            return@launch
        }
        notice = done
        load()
    }

    // This is keyed on hostId, so showing a different host reloads. The initial load also happens
    // here.
    LaunchedEffect(hostId) { load() }

    Column(Modifier.fillMaxSize()) {
        // The local copy lets s be smart-cast inside the lambdas below.
        val s = status
        QTopBar(
            title = host.name,
            subtitle = when {
                // Status wins over error, so after one success a failed reload still shows the
                // version rather than "Not answering".
                s != null ->
                    "moria ${s.version} · " +
                        if (s.service) "runs as a service" else "runs in a terminal"
                error != null -> "Not answering"
                else -> "Asking…"
            },
            onBack = { nav.pop() },
        )

        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
        ) {
            error?.let {
                Panel(Modifier.padding(16.dp)) {
                    Text(it, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    // The retry runs load in the screen's scope, which clears the error before
                    // asking again.
                    TextButton(onClick = { scope.launch { load() } }) { Text("Try again") }
                }
            }
            notice?.let {
                Text(
                    it, color = Q.colors.inkSoft,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                )
            }

            // The spinner shows only before the first result of any kind.
            if (s == null && error == null) {
                Box(
                    Modifier.fillMaxWidth().padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
            }

            if (s != null) {
                ListGroup(title = "Agents on this computer") {
                    if (s.agents.isEmpty()) {
                        GroupRow(
                            title = "No agents yet",
                            subtitle = "Add one there with moria agent add, or connect a coding app from the Agents tab.",
                            divider = false,
                        )
                    }
                    // Every agent except the last gets a divider. AgentControls decides whether it
                    // goes under the row or under the extra controls.
                    s.agents.forEachIndexed { i, a ->
                        AgentControls(
                            a = a,
                            busy = busy,
                            divider = i < s.agents.lastIndex,
                            act = { key, cmd, args, done -> act(key, cmd, args, done) },
                        )
                    }
                }

                ListGroup(title = "This computer") {
                    GroupRow(
                        title = "Restart moria",
                        subtitle = if (s.service)
                            "Applies changes and reconnects. Agents pause for a few seconds."
                        else "moria runs in a terminal there; restart it in that terminal.",
                        icon = Icons.Outlined.RestartAlt,
                        trailing = {
                            if (busy == "restart") {
                                CircularProgressIndicator(
                                    Modifier.size(18.dp), strokeWidth = 2.dp,
                                )
                            }
                        },
                        onClick = {
                            if (s.service && busy == null) {
                                act("restart", "restart", done = "Restarting. It's back in a few seconds.")
                            }
                        },
                    )
                    GroupRow(
                        title = "Forget on this phone",
                        subtitle = "It stays paired until you run moria unpair there.",
                        icon = Icons.Outlined.LinkOff,
                        titleColor = MaterialTheme.colorScheme.error,
                        iconTint = MaterialTheme.colorScheme.error,
                        divider = false,
                        onClick = {
                            core.forgetHost(hostId)
                            nav.pop()
                        },
                    )
                }
            }
        }
    }
}

/**
 * Asks the core for the host's status. Clearing error first lets the subtitle and spinner fall
 * back to "Asking…" while a retry runs, as long as no status has arrived yet.
 */
internal suspend fun loadHostStatus(error: MutableState<String?>, core: MoriaCore, hostId: String, status: MutableState<HostStatusView?>) {
    error.value = null
    runCatching { core.hostStatus(hostId) }
        .onSuccess { status.value = it }
        .onFailure { error.value = plainError(it) }
}

/**
 * Draws one agent's row with a pause switch. For agents with driven set, it adds a session-mode
 * choice and a tools switch, each reported through act with a key of the form "kind:name".
 */
@Composable
private fun AgentControls(
    a: HostAgentView,
    busy: String?,
    divider: Boolean,
    act: (String, String, Map<String, String>, String?) -> Unit,
) {
    GroupRow(
        title = "@${a.name}",
        subtitle = (if (a.paused) "Paused" else if (a.running) "Running" else "Starts with the next restart") +
            " · " + (if (a.driven) "Claude Code" else a.provider) + " · " + a.model,
        icon = Icons.Outlined.SmartToy,
        divider = divider && !a.driven,
        trailing = {
            if (busy == "pause:${a.name}") {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                Switch(
                    checked = !a.paused,
                    onCheckedChange = { on ->
                        act(
                            "pause:${a.name}",
                            if (on) "agent.resume" else "agent.pause",
                            mapOf("name" to a.name),
                            if (on) "${a.name} answers again." else "${a.name} is paused: it reads, but answers nothing.",
                        )
                    },
                )
            }
        },
    )
    // Agents that are not driven end here, with their divider already drawn by GroupRow.
    if (!a.driven) return

    Column(
        Modifier.padding(start = 52.dp, end = 16.dp, bottom = 12.dp),
    ) {
        Text("Session", color = Q.colors.inkSoft,
            style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(6.dp))
        // Each pair is the value sent to agent.set and the label shown on the button.
        val modes = listOf("per-message" to "Fresh each message", "live" to "Keeps working")
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            modes.forEachIndexed { i, (v, l) ->
                SegmentedButton(
                    selected = (a.session ?: "per-message") == v,
                    onClick = {
                        if ((a.session ?: "per-message") != v) {
                            act("session:${a.name}", "agent.set",
                                mapOf("name" to a.name, "session" to v),
                                "Saved. moria restarts to apply it.")
                        }
                    },
                    shape = SegmentedButtonDefaults.itemShape(i, modes.size),
                ) { Text(l) }
            }
        }

        Spacer(Modifier.height(10.dp))
        // Tools count as full if any token, after splitting on whitespace or commas, is one of
        // these. For example, "Read, Grep, Bash" matches on Bash. With null tools the chain yields
        // null, which is not true, so full is false.
        val full = a.tools
            ?.split(Regex("[\\s,]+"))
            ?.any { it in setOf("Edit", "Write", "Bash", "workspace-write") } == true
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Can change files and run commands",
                    style = MaterialTheme.typography.bodyMedium)
                Text(
                    if (full)
                        "It's told to ask you before anything with side effects; that's its instruction, not a lock."
                    else
                        "Read-only: it can read and search files here, nothing more.",
                    color = Q.colors.inkSoft,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.width(8.dp))
            // Switching writes one of the two presets, replacing whatever tools string was there.
            // The switch is disabled while any action is in flight.
            Switch(
                checked = full,
                onCheckedChange = { on ->
                    act(
                        "tools:${a.name}", "agent.set",
                        mapOf("name" to a.name, "tools" to if (on) FULL else READ_ONLY),
                        "Saved. moria restarts to apply it.",
                    )
                },
                enabled = busy == null,
            )
        }
    }
    // This divider closes a driven agent's extra controls, except after the last agent.
    if (divider) HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = Q.colors.line)
}
