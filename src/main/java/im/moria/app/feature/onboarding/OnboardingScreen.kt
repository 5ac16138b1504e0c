/*
 * First run: welcome (create an account, join with an invite link, restore with the recovery key,
 * sign in with a passkey where the core offers passkeys, try the demo where the core has one),
 * then the account, an offer to save a passkey, the project and an invite link for it. Every path
 * ends on Home, which replaces the whole stack. Join is also shown by the "Join a project" screen.
 */
package im.moria.app.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import im.moria.app.core.Recovery
import im.moria.app.feature.settings.PasskeySignInButton
import im.moria.app.feature.settings.SavePasskeyStep
import im.moria.app.model.ConversationKind
import im.moria.app.model.Role
import im.moria.app.nav.AppRequests
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.rememberShareText
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.CopyBlock
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.SecondaryButton
import kotlinx.coroutines.launch

/**
 * The code never uses the order of these steps. Each transition sets the next step directly:
 * Account goes to Passkey only when passkeys are offered, otherwise to Project, and Join and
 * Restore branch off Welcome.
 */
private enum class Step { Welcome, Account, Passkey, Project, Invite, Join, Restore }

@Composable
fun OnboardingScreen() {
    // The core provides the starting state, the passkey and demo flags, and every account, project
    // and invite call below.
    val core = LocalCore.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // An account without a project resumes at the project; a pending invite link opens Join.
    var step by remember {
        // Remembered without a key, so the start step is chosen once. Later changes to the account
        // or to a pending link do not move it.
        mutableStateOf(
            when {
                // This is checked first, so a signed-in person with a pending invite link lands on
                // Project, not Join.
                core.state.value.me != null -> Step.Project
                AppRequests.inviteLink.value != null -> Step.Join
                else -> Step.Welcome
            },
        )
    }
    // The same callback ends Invite (Skip or Done), Join and Restore.
    val home = { nav.replaceAll(Route.Home) }

    // Each branch keeps its fields in its own remember calls, which are dropped when the step
    // changes; backing out of Account to Welcome and returning starts with empty fields.
    when (step) {
        Step.Welcome -> Page(null) {
            Text("Moria", style = MaterialTheme.typography.displaySmall)
            Text(
                "Chats where people and AI agents work together on a project. You always see which agent " +
                    "is in a chat, who runs it and where what it reads goes.",
                color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(12.dp))
            // Only the first option is stretched to full width; the others keep their natural
            // width.
            PrimaryButton("Create an account", onClick = { step = Step.Account }, modifier = Modifier.fillMaxWidth())
            SecondaryButton("Join with an invite link", onClick = { step = Step.Join })
            TextButton(onClick = { step = Step.Restore }) { Text("Restore with your recovery key") }
            // This button appears only where the core offers passkeys.
            if (core.canUsePasskeys) PasskeySignInButton(secondary = true)
            // The demo load runs in the screen's scope, so leaving the screen cancels it.
            if (core.hasDemo) TextButton(onClick = { scope.launch { loadDemoAndOpenHome(core, nav) } }) { Text("Try the demo") }
        }
        Step.Account -> {
            // These four states live only while Account is on screen.
            val name = remember { mutableStateOf("") }
            val handle = remember { mutableStateOf("") }
            val busy = remember { mutableStateOf(false) }
            val failure = remember { mutableStateOf<String?>(null) }
            Page({ step = Step.Welcome }) {
                Text("Your account", style = MaterialTheme.typography.headlineMedium)
                // Typing in either field clears the last failure message.
                Field(name, "Your name", failure)
                Field(handle, "Username", failure)
                failure.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // A name or username made only of spaces counts as blank and keeps the button
                // disabled. busy drives the spinner while the call runs.
                PrimaryButton(
                    "Continue",
                    onClick = {
                        scope.launch {
                            // The next step is worked out when the callback runs, from the core's
                            // passkey flag at that moment.
                            submitAccount(busy, core, name, handle, { step = if (core.canUsePasskeys) Step.Passkey else Step.Project }, failure)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = name.value.isNotBlank() && handle.value.isNotBlank(),
                    loading = busy.value,
                )
            }
        }
        // The passkey step has no way back; it only moves on to Project.
        Step.Passkey -> SavePasskeyStep(onDone = { step = Step.Project })
        Step.Project -> {
            val name = remember { mutableStateOf("") }
            // The emoji starts filled in, so only the name is required; a cleared emoji still
            // passes the enabled check.
            val emoji = remember { mutableStateOf("🚀") }
            val busy = remember { mutableStateOf(false) }
            val failure = remember { mutableStateOf<String?>(null) }
            // No back button, because by this point the account already exists.
            Page(null) {
                Text("Your project", style = MaterialTheme.typography.headlineMedium)
                Text("A project holds the chats, people and agents of one piece of work.", color = Q.colors.inkSoft)
                Field(name, "Project name", failure)
                Field(emoji, "Emoji", failure)
                failure.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // On success, the callback moves on to Invite; on failure, the message is shown
                // above.
                PrimaryButton(
                    "Create project",
                    onClick = { scope.launch { submitProject(busy, core, name, emoji, { step = Step.Invite }, failure) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = name.value.isNotBlank(),
                    loading = busy.value,
                )
            }
        }
        Step.Invite -> {
            // The workspace is read when the button is pressed, so chats created with the project
            // are included.
            val ws = rememberWorkspace()
            val role = remember { mutableStateOf(Role.Member) }
            val link = remember { mutableStateOf<String?>(null) }
            val failure = remember { mutableStateOf<String?>(null) }
            val share = rememberShareText()
            Page(null) {
                Text("Invite people", style = MaterialTheme.typography.headlineMedium)
                Text("Anyone with the link joins the project's chats. They see messages sent from now on.", color = Q.colors.inkSoft)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only these two roles are offered. Choosing one drops any link already made,
                    // so a link for the other role is never shown.
                    listOf(Role.Member, Role.Observer).forEach { r ->
                        FilterChip(selected = role.value == r, onClick = { role.value = r; link.value = null }, label = { Text(r.label) })
                    }
                }
                // Copied to a local so both branches, and the Skip/Done label, see one value.
                val l = link.value
                if (l == null) {
                    // The invite covers every group conversation in the workspace at the moment of
                    // the click, and conversations of any other kind are left out. The link lands
                    // in link, or the failure lands in failure.
                    PrimaryButton(
                        "Make an invite link",
                        onClick = {
                            val picked = ws.value.conversations.filter { it.kind == ConversationKind.Group }.map { it.id }
                            scope.launch { submitInvite(failure, core, picked, role, link) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    CopyBlock(l)
                    SecondaryButton("Share", onClick = { share(l) })
                }
                failure.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The button reads "Skip for now" until a link exists and "Done" after; both go
                // Home.
                TextButton(onClick = home) { Text(if (l == null) "Skip for now" else "Done") }
            }
        }
        // Shown inline, so Join draws its own title and back button; back returns to Welcome.
        Step.Join -> Join(onBack = { step = Step.Welcome }, onJoined = home, presentedInline = true)
        Step.Restore -> {
            // Like the other steps, these are lost when the step changes.
            val words = remember { mutableStateOf("") }
            val name = remember { mutableStateOf("") }
            val busy = remember { mutableStateOf(false) }
            val error = remember { mutableStateOf<String?>(null) }
            // This is recounted from the text on every recomposition, and only an exact count of
            // 24 enables Restore.
            val count = Recovery.parse(words.value).size
            Page({ step = Step.Welcome }) {
                Text("Restore your account", style = MaterialTheme.typography.headlineMedium)
                Text("Enter the 24 words of your recovery key.", color = Q.colors.inkSoft)
                // Typing clears the error. The supporting line shows the error if there is one,
                // otherwise the count, such as "12 of 24 words".
                OutlinedTextField(
                    value = words.value,
                    onValueChange = { words.value = it; error.value = null },
                    label = { Text("Recovery key") },
                    supportingText = { Text(error.value ?: "$count of 24 words") },
                    isError = error.value != null,
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                )
                // This field shares error with the key field, so typing a name also clears a
                // restore message.
                Field(name, "Your name on this device", error)
                // restoreFromRecovery holds busy during the call and goes Home only on success.
                PrimaryButton(
                    "Restore",
                    onClick = { scope.launch { restoreFromRecovery(busy, words, name, error, core, home) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = count == 24,
                    loading = busy.value,
                )
            }
        }
    }
}

/**
 * Join a project with an invite link, a name and a username. presentedInline shows its own title
 * and back button; a screen with its own top bar passes false.
 */
@Composable
fun Join(onBack: () -> Unit, onJoined: () -> Unit, presentedInline: Boolean) {
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val link = remember { mutableStateOf("") }
    // When someone is already signed in, the name and username start from that account; they are
    // read once when the screen appears.
    val name = remember { mutableStateOf(core.state.value.me?.name ?: "") }
    val handle = remember { mutableStateOf(core.state.value.me?.handle ?: "") }
    val busy = remember { mutableStateOf(false) }
    // This flag is only a yes/no: the message is fixed text, not a reason from the core.
    val error = remember { mutableStateOf(false) }
    // A link handed over by the platform fills the field.
    LaunchedEffect(Unit) { AppRequests.inviteLink.collect(JoinLinkCollector(link)) }
    // Without inline presentation, Page gets no back action, and the hosting screen's top bar
    // handles back.
    Page(if (presentedInline) onBack else null) {
        if (presentedInline) Text("Join a project", style = MaterialTheme.typography.headlineMedium)
        Text("Paste the invite link someone sent you.", color = Q.colors.inkSoft)
        // Typing in the link field clears the error flag, which also removes the supporting text.
        OutlinedTextField(
            value = link.value,
            onValueChange = { link.value = it; error.value = false },
            label = { Text("Invite link") },
            isError = error.value,
            supportingText = if (error.value) ({ Text("That link didn't work. Check it, or ask for a new one.") }) else null,
            modifier = Modifier.fillMaxWidth(),
        )
        // Unlike the link field, editing the name or username leaves the error shown.
        OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Your name") }, singleLine = true)
        OutlinedTextField(handle.value, { handle.value = it }, Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
        // All three fields must be non-blank. submitJoin is given onJoined, busy and the error
        // flag, and runs in this screen's scope.
        PrimaryButton(
            "Join",
            onClick = { scope.launch { submitJoin(core, onJoined, busy, link, name, handle, error) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = link.value.isNotBlank() && name.value.isNotBlank() && handle.value.isNotBlank(),
            loading = busy.value,
        )
    }
}

/** One onboarding page: a centred, scrolling column with a back button when [onBack] is given. */
@Composable
private fun Page(onBack: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    // The whole page scrolls, and the column is pinned to the top centre.
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
        // Width is capped before the padding. On a wide window, content is 480 minus 48, or 432
        // dp; on a 360 dp phone, it is 312 dp.
        Column(
            Modifier.widthIn(max = 480.dp).fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With no onBack, there is no back button and content starts at the top.
            onBack?.let { IconButton(onClick = it) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back") } }
            content()
        }
    }
}

/** A one-line field; typing clears the step's error. */
@Composable
private fun Field(state: MutableState<String>, label: String, failure: MutableState<String?>) {
    // Every keystroke sets the value and clears the step's error together.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it; failure.value = null },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}
