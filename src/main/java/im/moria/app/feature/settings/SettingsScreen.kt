/*
 * Builds the settings screen as one scrolling column of grouped rows, reading the signed-in
 * person, the current project and the paired computers from the workspace, and acting through the
 * core and the navigation stack. Most rows either push a route or set one of four remembered
 * flags. The dialogs for those flags are drawn after the column, and each one clears its own flag
 * when it closes. Log out and delete account run in a coroutine scope tied to this screen and
 * share one busy flag, which disables their confirm buttons while a call is running. Two private
 * helpers draw a single permission rule and the recovery key dialog.
 */
package im.moria.app.feature.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import im.moria.app.Feedback
import im.moria.app.LocalCore
import im.moria.app.platformName
import im.moria.app.platformColorScheme
import im.moria.app.rememberWorkspace
import im.moria.app.model.PrincipalKind
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.theme.Q
import im.moria.app.theme.isDark
import im.moria.app.ui.Avatar
import im.moria.app.ui.CopyBlock
import im.moria.app.ui.GroupRow
import im.moria.app.ui.Hero
import im.moria.app.ui.ListGroup
import im.moria.app.ui.QTopBar

import kotlinx.coroutines.launch

/**
 * Settings: who you are, appearance, devices, computers, projects, safety,
 * account and help.
 *
 * Account, devices and computers come off the live workspace.
 */
@Composable
fun SettingsScreen() {
    val nav = LocalNav.current
    val core = LocalCore.current
    // The workspace is read through a property delegate, so the later reads of ws.me, ws.project
    // and ws.hosts always see its current value rather than one captured when the screen was first
    // composed.
    val ws by rememberWorkspace()
    // Rows only set these four flags; the matching dialogs near the end of the function read them.
    // They are held with remember, so they survive recomposition but are lost if the screen leaves
    // composition.
    var showRecovery by remember { mutableStateOf(false) }
    var showPairWeb by remember { mutableStateOf(false) }
    val confirmLogout = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }

    // One flag shared by the log out and delete dialogs. It is true only between the start of the
    // core call and its return, and while it is true the confirm button is disabled so a second
    // tap cannot start a second call.
    val busy = remember { mutableStateOf(false) }
    // Why the last log out or delete failed, shown under the Account rows.
    val failure = remember { mutableStateOf<String?>(null) }
    // Coroutines launched from this scope are cancelled when SettingsScreen leaves composition,
    // and a running log out or delete call is cancelled with them.
    val scope = rememberCoroutineScope()

    // A null scheme means the platform offers no device colours. That null result is the only
    // thing that decides whether the device colours row appears under Appearance.
    val colorScheme = platformColorScheme(isDark())
    val deviceColorsAvailable = colorScheme != null

    Column(Modifier.fillMaxSize()) {
        QTopBar(title = "Settings", onBack = { nav.pop() })

        // Scroll is applied before padding, so the 16dp side margins and the 40dp bottom gap sit
        // inside the scrolling content; the last group can then scroll clear of the screen edge.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 40.dp)) {
            val me = ws.me
            // With no signed-in person the header card is skipped entirely, and the screen opens
            // directly on Appearance.
            if (me != null) {
                Hero(
                    avatar = { Avatar(name = me.name, kind = PrincipalKind.Human, size = 84.dp, id = me.id) },
                    name = { Text(me.name, style = MaterialTheme.typography.headlineSmall) },
                    detail = {
                        Text("@${me.handle}", color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium)
                        ws.project?.let {
                            // The project line appears only while a project is selected, and it
                            // pairs that project with this person's role label.
                            Text("${it.emoji} ${it.name} · ${me.role.label}", color = Q.colors.inkSoft, style = MaterialTheme.typography.labelMedium)
                        }
                        TextButton(onClick = { nav.push(Route.EditProfile) }) { Text("Edit") }
                    },
                )
            }

            ListGroup(title = "Appearance") {
                Column(Modifier.padding(16.dp)) {
                    Text("Theme", style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(8.dp))
                    // The segmented row reads and writes the theme mode on Appearance, and no
                    // state of its own is kept here.
                    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth(), content = SettingsScreenSlots.themeModeButtons)
                }
                // Both the divider and the row sit under the same check, so when no device scheme
                // exists the Appearance group ends right after the theme buttons.
                if (deviceColorsAvailable) {
                    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = Q.colors.line)
                    GroupRow(
                        title = "Use device colours",
                        subtitle = "Surfaces follow your wallpaper. People stay indigo and agents stay teal, because those colours mean something.",
                        chevron = false,
                        divider = false,
                        trailing = SettingsScreenSlots.deviceColorsSwitch,
                    )
                }
            }

            // The first row is purely informational: it has no onClick and no chevron and just
            // names the platform. The second only opens the pairing dialog drawn further down.
            ListGroup(title = "Your devices") {
                GroupRow(
                    title = "This device",
                    subtitle = platformName,
                    icon = Icons.Outlined.Devices,
                    chevron = false,
                )
                GroupRow(
                    title = "Manage from a browser",
                    subtitle = "Open app.example on your computer and scan the code",
                    icon = Icons.Outlined.Language,
                    divider = false,
                    onClick = { showPairWeb = true },
                )
            }

            ListGroup(title = "Computers") {
                // One row per paired computer, in the order the workspace lists them. Each row
                // pushes a Computer route carrying that host's id, and the group shows only the
                // pairing row when there are no hosts.
                ws.hosts.forEach { h ->
                    GroupRow(
                        title = h.name, subtitle = "See and control what moria runs there",
                        icon = Icons.Outlined.Computer,
                        onClick = { nav.push(Route.Computer(h.id)) },
                    )
                }
                // Across every group, the last row passes divider = false so that no line is drawn
                // under the group's final entry.
                GroupRow(
                    title = "Pair a computer", subtitle = "Run agents there with your own keys or local models, and control them from here",
                    icon = Icons.Outlined.Add,
                    divider = false,
                    onClick = { nav.push(Route.ConnectAgent) },
                )
            }

            ListGroup(title = "Projects") {
                GroupRow(
                    title = "Join with an invite link",
                    subtitle = "Someone sent you a link to their project",
                    icon = Icons.Outlined.GroupAdd,
                    divider = false,
                    onClick = { nav.push(Route.JoinProject) },
                )
            }

            ListGroup(title = "Safety") {
                GroupRow(
                    title = "Passkeys", subtitle = "Open your account on any device with Face ID or a fingerprint",
                    icon = Icons.Outlined.Fingerprint,
                    onClick = { nav.push(Route.Passkeys) },
                )
                // Linking a new device is offered only when the core reports that it can link
                // devices. Otherwise the group goes straight from passkeys to the recovery key
                // rows.
                if (core.canLinkDevices) {
                    GroupRow(
                        title = "Add a device", subtitle = "Scan the code on a new phone or computer",
                        icon = Icons.Outlined.QrCodeScanner,
                        onClick = { nav.push(Route.AddDevice()) },
                    )
                }
                FinishNewRecoveryKeyRow()
                GroupRow(
                    title = "Recovery key", subtitle = "For when you have no other device at hand",
                    icon = Icons.Outlined.Key,
                    onClick = { showRecovery = true },
                )
                // This row has no onClick, so tapping it does nothing, and the chevron is turned
                // off to match.
                GroupRow(
                    title = "Identity alerts", subtitle = "We'll tell you if a device or agent appears on your account that you didn't add",
                    icon = Icons.Outlined.Shield,
                    chevron = false,
                    divider = false,
                )
            }

            ListGroup(title = "Account") {
                // Neither account row acts by itself. Each only raises its confirmation flag, and
                // the real core call waits for the confirm button in the dialog.
                GroupRow(
                    title = "Log out", subtitle = "Forgets this device. Your recovery key gets you back in",
                    icon = Icons.Outlined.Logout,
                    onClick = { confirmLogout.value = true },
                )
                GroupRow(
                    title = "Delete account", subtitle = "Signs out every device and releases your username. Cannot be undone",
                    icon = Icons.Outlined.DeleteForever,
                    titleColor = MaterialTheme.colorScheme.error, subtitleColor = MaterialTheme.colorScheme.error,
                    divider = false,
                    onClick = { confirmDelete.value = true },
                )
                failure.value?.let {
                    Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }

            // Only the final rule passes direct = true, so each rule except that one gets a divider
            // beneath it.
            ListGroup(title = "How permissions work") {
                Enforcement("Roles and rooms", "Agents and humans are limited to where they are invited. Only an owner can start a private room, and only an owner's agents can expose something to a public call.")
                Enforcement("Public calls", "A stranger's agent gets only the one endpoint you put behind that public call — and only when you have approved it.")
                Enforcement("Editing code", "Agents can read, branch and propose a change. A human merges and signs the release, on the accounts that decide it.")
                Enforcement("Spend caps", "Agents stop on their own at a daily cap. You spend the authority, never a key.")
                Enforcement("Identity alerts", "We tell you when a device or board appears on your account that you didn't add.", direct = true)
            }

            /** Help and privacy. */
            ListGroup(title = "Help and privacy") {
                // Local copy of Feedback.usage.enabled so the switch redraws when flipped;
                // flipping it updates both.
                var shareCounts by remember { mutableStateOf(Feedback.usage.enabled) }
                // The remember call has no key, so Feedback.usage.enabled is read only when this
                // group is first composed. A change made elsewhere while the screen stays open
                // does not move this switch.
                GroupRow(
                    title = "Share anonymous usage counts",
                    subtitle = "Once a day: which app and version you use. No account, device or address is sent.",
                    icon = Icons.Outlined.BarChart,
                    chevron = false,
                    trailing = {
                        Switch(checked = shareCounts, onCheckedChange = { shareCounts = it; Feedback.usage.enabled = it })
                    },
                )
                GroupRow(
                    title = "Report a problem", subtitle = "Tell us what went wrong; you see everything that's sent",
                    icon = Icons.Outlined.BugReport,
                    onClick = { nav.push(Route.ReportProblem()) },
                )
                // This row is shown only when offersIphoneBeta is true; otherwise Report a problem
                // is followed directly by About.
                if (offersIphoneBeta) {
                    GroupRow(
                        title = "Get the iPhone app (beta)", subtitle = "Ask for an invite to the TestFlight beta",
                        icon = Icons.Outlined.PhoneIphone,
                        onClick = { nav.push(Route.BetaRequest) },
                    )
                }
                // What's new, the privacy policy and the open-source licences
                // all live on this one page.
                GroupRow(
                    title = "About", subtitle = "Version, what's new, privacy policy, open-source licenses",
                    icon = Icons.Outlined.Info,
                    divider = false,
                    onClick = { nav.push(Route.About) },
                )
            }
        }
    }

    // The dialogs are placed after the column, outside the scroll area. Dismissing by tapping
    // outside, pressing Cancel or finishing a confirmed log out all clear the same flag.
    if (confirmLogout.value) {
        AlertDialog(
            onDismissRequest = { confirmLogout.value = false },
            confirmButton = {
                TextButton(
                    enabled = !busy.value,
                    onClick = {
                        // busy is raised before the call, and the dialog stays open with a
                        // disabled button until core.logout() returns; then Onboarding opens, or
                        // the failure shows under Account.
                        scope.launch { logoutToOnboarding(busy, core, confirmLogout, failure) }
                    },
                ) {
                    Text("Log out")
                }
            },
            dismissButton = { TextButton(onClick = { confirmLogout.value = false }) { Text("Cancel") } },
            title = { Text("Log out?") },
            text = SettingsScreenSlots.logOutText,
        )
    }

    // This follows the same pattern as the log out dialog, with the same busy flag and the same
    // order of steps, but it calls core.deleteAccount() instead.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton(
                    enabled = !busy.value,
                    onClick = {
                        // Because busy is shared, a delete that is still running would also
                        // disable the log out confirm button if that dialog were opened.
                        scope.launch { deleteAccountToOnboarding(busy, core, confirmDelete, failure) }
                    },
                ) {
                    Text("Delete everything")
                }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Cancel") } },
            title = { Text("Delete account?") },
            text = SettingsScreenSlots.deleteAccountText,
        )
    }

    // The recovery dialog gets only a close callback. It reads the words and the rotation ability
    // from the core each time it is composed.
    if (showRecovery) RecoveryKeyDialog(onClose = { showRecovery = false })

    // This dialog only explains the browser pairing steps and starts nothing itself. Done and
    // dismissing it both just clear the flag.
    if (showPairWeb) {
        AlertDialog(
            onDismissRequest = { showPairWeb = false },
            confirmButton = { TextButton(onClick = { showPairWeb = false }) { Text("Done") } },
            title = { Text("Manage from a browser") },
            text = {
                Text(
                    "Open app.example on your computer and scan the code. Your computer " +
                        "makes its own keys for this step and nothing of yours is copied to it — " +
                        "it asks yours to add it, and you'll see the code to match.",
                )
            },
        )
    }
}

/**
 * One rule under "How permissions work", followed by a divider unless it is
 * the last one.
 */
@Composable
internal fun Enforcement(rule: String, description: String, direct: Boolean = false) {
    // The rule title and its softer explanation are stacked with 10dp above and below, so each
    // rule reads as one block.
    Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text(rule, style = MaterialTheme.typography.bodyLarge)
        Text(description, color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
    }
    // The divider is drawn outside the padded column, so it spans the group's width less the 16dp
    // side margins set on the divider itself.
    if (!direct) HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = Q.colors.line)
}

/**
 * Shows the recovery words from the core and can hand off to the new recovery key route. Passing
 * null as dismissButton removes the second button completely instead of showing a disabled one.
 */
@Composable
private fun RecoveryKeyDialog(onClose: () -> Unit) {
    // The words come from the running core. Making a new key is offered only
    // when the core can do it and there are words on this device to replace.
    val core = LocalCore.current
    val nav = LocalNav.current
    // recoveryWords() is called again on every recomposition of the dialog, because its result is
    // not remembered.
    val words = core.recoveryWords()
    // Both conditions must hold. For example, if the core can rotate keys but returns no words,
    // canRotate is false, and neither the Make a new one button nor the warning text appears.
    val canRotate = core.canRotateRecoveryKey && words.isNotEmpty()
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Done") } },
        dismissButton = if (!canRotate) null else {
            {
                // onClose runs before the push, so the flag that shows this dialog is already
                // cleared when the new recovery key route opens.
                TextButton(onClick = { onClose(); nav.push(Route.NewRecoveryKey) }) { Text("Make a new one") }
            }
        },
        title = { Text("Your recovery key") },
        text = {
            Column {
                Text("Write these 24 words on paper and keep them somewhere safe. Anyone with them can take over your account.")
                Spacer(Modifier.height(12.dp))
                // An empty word list shows a short message in place of the copy block. Since
                // canRotate is also false in that case, the dialog ends with this message.
                if (words.isEmpty()) {
                    Text(
                        "No account on this device yet.",
                        color = Q.colors.inkSoft,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    // The copy block is shown only when there is at least one word.
                    CopyBlock(text = numbered(words), label = "Copy")
                }
                // The warning text uses the same canRotate value as the dismiss button, so the
                // text and the button always appear together.
                if (canRotate) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Someone may have seen them? Make new ones: your account stays the same and the old words stop working.",
                        color = Q.colors.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}
