/*
 * Builds the screens for replacing the account's recovery key and for signing back in on a device
 * that another device's new key has signed out. NewRecoveryKeyScreen keeps four state holders
 * (busy, failed, done, pending) and hands three of them to runRecoveryRotation from a coroutine. It
 * then shows exactly one body, picked in a fixed order: the new words, a spinner, an unfinished
 * notice or the explanation. FinishNewRecoveryKeyRow runs the same pending check and opens that
 * screen through the Route.NewRecoveryKey route. SignedOutScreen counts the words parsed from its
 * text field and only allows sign-in at exactly 24.
 */
package im.moria.app.feature.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.core.Recovery
import im.moria.app.core.RotationResult
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.theme.Q
import im.moria.app.ui.CopyBlock
import im.moria.app.ui.GroupRow
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import kotlinx.coroutines.launch

/** Joins the words as a numbered list: "1.word  2.word  ...". */
fun numbered(words: List<String>) = words.mapIndexed { i, w -> "${i + 1}.$w" }.joinToString("  ")

/**
 * Makes a new recovery key and shows its words, or offers to finish one that an earlier
 * attempt left unfinished.
 */
@Composable
internal fun NewRecoveryKeyScreen() {
    val core = LocalCore.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf<String?>(null) }
    // Once done holds a result, the new words show and the title changes, whatever busy or failed
    // still hold.
    val done = remember { mutableStateOf<RotationResult?>(null) }
    // Set only by the check launched when the screen enters composition, so it starts false and
    // the explanation can show briefly before the check finishes.
    val pending = remember { mutableStateOf(false) }

    // Whether an earlier rotation is still unfinished; a failed check counts as not pending.
    LaunchedEffect(Unit) { pending.value = runCatching { core.recoveryRotationPending() }.getOrDefault(false) }

    // This one launcher serves both the first attempt from Explain and the retry from Unfinished.
    // It runs in the screen's remembered scope, which Compose cancels when the screen leaves
    // composition.
    val start: () -> Unit = { scope.launch { runRecoveryRotation(core, busy, failed, done) } }

    Column(modifier = Modifier.fillMaxSize()) {
        QTopBar(
            title = if (done.value != null) "Your new recovery key" else "Make a new recovery key",
            onBack = if (busy.value) null else nav::pop,
        )
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 0.dp)
                .padding(bottom = 40.dp),
        ) {
            val r = done.value
            // Order matters here: a result wins first and busy comes before failed. During a retry
            // the spinner shows even if failed still holds an earlier message.
            when {
                r != null -> NewWords(r) { nav.pop() }
                busy.value -> Working()
                // A failure message and an unfinished rotation found at launch lead to the same
                // body. Only the failure adds its message to the text.
                failed.value != null || pending.value -> Unfinished(failed.value, start)
                else -> Explain(onConfirm = start, onCancel = nav::pop)
            }
        }
    }
}

@Composable
private fun NewWords(result: RotationResult, onDone: () -> Unit) {
    Text(
        "Write these 24 words on paper and keep them somewhere safe. The old words no longer work.",
        style = MaterialTheme.typography.bodyLarge,
    )
    Spacer(Modifier.height(16.dp))
    // The words are joined with their positions, for example ["oak", "sun"] becomes "1.oak
    // 2.sun". The user copies that string.
    CopyBlock(text = numbered(result.words), label = "Copy")
    // Each note gets its own spaced line under the words. An empty notes list adds nothing between
    // the words and the button.
    for (note in result.notes) {
        Spacer(Modifier.height(10.dp))
        Text(note, color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium)
    }
    Spacer(Modifier.height(24.dp))
    PrimaryButton(text = "I've written them down", onClick = onDone)
}

@Composable
private fun Working() {
    Spacer(Modifier.height(24.dp))
    CircularProgressIndicator()
    Spacer(Modifier.height(12.dp))
    Text("Making your new recovery key…", style = MaterialTheme.typography.bodyLarge)
    Text("Keep the app open until it's done.", color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun Unfinished(failed: String?, onRetry: () -> Unit) {
    // The failure text is placed between two full sentences, so it reads best as one complete
    // sentence.
    Text(
        text = if (failed != null) {
            "Your new recovery key isn't finished. $failed Your account still works on this device. Try again to finish."
        } else {
            "Your new recovery key isn't finished yet. Your account still works on this device. Finish it now."
        },
        style = MaterialTheme.typography.bodyLarge,
    )
    Spacer(Modifier.height(24.dp))
    PrimaryButton(text = "Try again", onClick = onRetry)
}

@Composable
private fun Explain(onConfirm: () -> Unit, onCancel: () -> Unit) {
    Text(
        "Do this if someone may have seen your recovery key.",
        style = MaterialTheme.typography.bodyLarge,
    )
    Spacer(Modifier.height(12.dp))
    // Each entry becomes its own row with a bullet drawn as a separate Text beside it.
    for (line in RotationCopy.bullets) {
        Row(Modifier.padding(vertical = 4.dp)) {
            Text("•  ", style = MaterialTheme.typography.bodyMedium)
            Text(line, style = MaterialTheme.typography.bodyMedium)
        }
    }
    Spacer(Modifier.height(24.dp))
    PrimaryButton(text = "Make a new recovery key", onClick = onConfirm)
    TextButton(onClick = onCancel) { Text("Not now") }
}

/** The Settings row, shown only while an earlier new recovery key is still unfinished. */
@Composable
internal fun FinishNewRecoveryKeyRow() {
    val core = LocalCore.current
    val nav = LocalNav.current
    val pending = remember { mutableStateOf(false) }
    // Keyed on core, so the check runs again if a different core is provided. A thrown check
    // counts as not pending and hides the row.
    LaunchedEffect(core) { pending.value = runCatching { core.recoveryRotationPending() }.getOrDefault(false) }
    // Returning early draws nothing, so Settings shows no row unless the check reported a pending
    // rotation.
    if (!pending.value) return
    GroupRow(
        icon = Icons.Outlined.Key,
        title = "Finish making your new recovery key",
        subtitle = "It isn't finished. Your account still works here",
        onClick = { nav.push(Route.NewRecoveryKey) },
    )
}

@Composable
internal fun SignedOutScreen() {
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val entering = remember { mutableStateOf(false) }
    val words = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val confirmLogout = remember { mutableStateOf(false) }
    // Recomputed on every recomposition from the current text. It drives both the "n of 24 words"
    // hint and whether Sign in is enabled.
    val count = Recovery.parse(words.value).size

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 32.dp),
    ) {
        Text("This device was signed out", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            "Your account has a new recovery key, made on another device. Enter the new 24 words to keep using Moria here. Your chats on this device are kept.",
            color = Q.colors.inkSoft,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(24.dp))
        if (entering.value) {
            OutlinedTextField(
                value = words.value,
                onValueChange = { words.value = it; error.value = null },
                label = { Text("Recovery key") },
                supportingText = { Text(error.value ?: "$count of 24 words") },
                isError = error.value != null,
                modifier = Modifier.fillMaxWidth(),
                minLines = 3,
                shape = MaterialTheme.shapes.medium,
            )
            Spacer(Modifier.height(12.dp))
            PrimaryButton(
                text = "Sign in",
                onClick = { scope.launch { signInWithRecoveryWords(core, busy, words, error) } },
                enabled = count == 24,
                loading = busy.value,
            )
        } else {
            // The field stays hidden until this is tapped. Once entering is true, nothing on this
            // screen sets it back to false.
            PrimaryButton(text = "Enter recovery key", onClick = { entering.value = true })
        }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = { confirmLogout.value = true }) {
            Text("Sign out on this device")
        }
    }

    // Drawn outside the Column, so the dialog sits over the whole screen. Dismissing it or
    // choosing "Stay signed in" only clears confirmLogout.
    if (confirmLogout.value) {
        AlertDialog(
            onDismissRequest = { confirmLogout.value = false },
            title = { Text("Sign out on this device?") },
            text = { Text("This device no longer has the account's keys, so signing out here loses nothing on the account. Your chats on this device are kept.") },
            confirmButton = {
                TextButton(onClick = { scope.launch { signOutToOnboarding(core, confirmLogout) } }) {
                    Text("Sign out")
                }
            },
            dismissButton = { TextButton(onClick = { confirmLogout.value = false }) { Text("Stay signed in") } },
        )
    }
}
