/*
 * Three passkey composables live here: a sign-in button, an onboarding step that offers to save a
 * passkey, and a settings screen that lists, adds and removes passkeys. Each one reads the core
 * from LocalCore and runs its passkey calls in a coroutine from rememberCoroutineScope. Each also
 * keeps remembered busy and error state, which drives the button's progress display and an error
 * line below it. The list screen stores the loaded passkeys in state and reloads them after every
 * add or remove. Its remove confirmation dialog is driven by the passkey the user tapped.
 */
package im.moria.app.feature.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import im.moria.app.formatDay
import im.moria.app.LocalCore
import im.moria.app.core.MoriaCore
import im.moria.app.core.PasskeyInfo
import im.moria.app.nav.LocalNav
import im.moria.app.theme.Q
import im.moria.app.ui.GroupRow
import im.moria.app.ui.ListGroup
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import im.moria.app.ui.SecondaryButton

import kotlinx.coroutines.launch

/**
 * Button that signs in to an existing account with a passkey.
 */
@Composable
fun PasskeySignInButton(secondary: Boolean = false) {
    val core = LocalCore.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // Set true when the coroutine starts and false after the call returns or throws, so the button
    // shows progress for the whole call.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Both button styles share this one lambda, so they run the same sign-in flow.
    val signIn: () -> Unit = { scope.launch { signInWithPasskeyAndOpenHome(nav, busy, error, core) } }
    // The secondary style shows progress by changing its label and disabling itself, while the
    // primary style passes busy as its loading flag.
    if (secondary) {
        SecondaryButton(if (busy.value) "Signing in…" else "Sign in with a passkey", onClick = signIn, enabled = !busy.value)
    } else {
        PrimaryButton("Sign in with a passkey", onClick = signIn, loading = busy.value)
    }
    error.value?.let {
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 6.dp))
    }
}

/**
 * Onboarding step that offers to save a passkey; [onDone] is called after saving or skipping.
 */
@Composable
fun SavePasskeyStep(onDone: () -> Unit) {
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        Text("Save a passkey?", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(6.dp))
        Text(
            "With a passkey you open Moria on a new phone or computer with Face ID or your fingerprint. " +
                "It's saved in your password manager (iCloud Keychain, Google Password Manager) and goes with you to your other devices.",
            color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(24.dp))
        PrimaryButton("Save a passkey", onClick = {
            // onDone runs only after the save returns and a passkey is listed. On failure the user
            // stays on this step, and plainError turns the exception into the shown text.
            scope.launch { savePasskeyAndContinue(busy, error, core, onDone) }
        }, loading = busy.value)
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
        Spacer(Modifier.height(8.dp))
        // Skipping calls onDone directly without touching the core, whether or not a save is in
        // progress.
        TextButton(onClick = onDone) { Text("Skip for now") }
        Spacer(Modifier.height(16.dp))
        Text(
            "You can add one later in Settings → Passkeys. Your recovery key always works too.",
            color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Replaces the whole list with what the core returns. It runs on first composition and after
 * each add or remove.
 */
internal suspend fun passkeysReload(core: MoriaCore, list: MutableState<List<PasskeyInfo>?>) { list.value = core.passkeys() }

/**
 * Lists the saved passkeys and lets the user add new ones or remove them.
 */
@Composable
fun PasskeysScreen() {
    val core = LocalCore.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()

    // null means not loaded yet and shows a spinner, while an empty list shows the "No passkeys
    // yet" text.
    val list = remember { mutableStateOf<List<PasskeyInfo>?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the passkey whose remove dialog is open, and null means no dialog.
    val removing = remember { mutableStateOf<PasskeyInfo?>(null) }

    // The Unit key runs the load once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { passkeysReload(core, list) }

    Column(Modifier.fillMaxSize()) {
        QTopBar(title = "Passkeys", onBack = { nav.pop() })
        Column(
            Modifier.verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 40.dp),
        ) {
            Text(
                "A passkey opens your account on any device with Face ID or your fingerprint. They live in your password manager.",
                color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium,
            )

            Spacer(Modifier.height(16.dp))

            // The local copy lets the null and empty checks smart-cast the state's value.
            val l = list.value
            if (l == null) {
                CircularProgressIndicator()
            } else if (l.isNotEmpty()) {
                ListGroup {
                    // The divider is hidden on the last row: with 3 passkeys, rows 0 and 1 get one
                    // and row 2 does not. A createdAt of 0 or less shows plain "Saved" with no
                    // date.
                    l.forEachIndexed { i, p ->
                        GroupRow(
                            title = p.label,
                            subtitle = if (p.createdAt > 0) "Saved ${formatDay(p.createdAt)}" else "Saved",
                            chevron = false,
                            divider = i < l.size - 1,
                            onClick = { removing.value = p },
                        )
                    }
                }
            } else {
                Text("No passkeys yet.", style = MaterialTheme.typography.bodyLarge)
            }

            Spacer(Modifier.height(20.dp))

            // The add button appears only when core.canUsePasskeys is true, but the list is shown
            // either way.
            if (core.canUsePasskeys) {
                PrimaryButton(
                    text = "Add a passkey",
                    onClick = {
                        // The list reloads after the save, whether it worked or not, and a failure
                        // shows its message.
                        scope.launch { savePasskeyAndReload(busy, error, core, list) }
                    },
                    loading = busy.value,
                )
            }

            error.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp))
            }
        }
    }

    // Placed outside the scrolling column so the dialog overlays the screen. Dismissing it or
    // pressing Cancel clears removing and closes it.
    removing.value?.let { p ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            title = { Text("Remove \"${p.label}\"?") },
            text = { Text("You won't be able to sign in anywhere with this passkey. Your other devices stay signed in.") },
            confirmButton = {
                TextButton(onClick = {
                    // The dialog closes, and the list is reloaded, so it shows what the core now
                    // reports.
                    scope.launch { removePasskeyAndReload(core, p, removing, list) }
                }) { Text("Remove", color = Q.colors.red) }
            },
            dismissButton = { TextButton(onClick = { removing.value = null }) { Text("Cancel") } },
        )
    }
}
