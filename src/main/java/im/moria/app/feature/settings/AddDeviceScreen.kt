/*
 * Adds a new device to this account. The new device shows a code holding its link; the link comes
 * with the route when the platform handed one over, or it is scanned or pasted here (the desktop
 * has no scanner, so it offers a field). The core previews the link, and the screen shows the
 * device's name and check code to compare with the new device's screen. "They match" hands the
 * link to approveScannedDevice, which leaves "added" or "invalid" in the state; an invalid link
 * offers Try again, which goes back to the empty field.
 */
package im.moria.app.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.core.LinkPreview
import im.moria.app.nav.LocalNav
import im.moria.app.rememberQrScanner
import im.moria.app.theme.Q
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import im.moria.app.ui.SecondaryButton
import kotlinx.coroutines.launch

/** Adds a new device to this account from its link: [code] when opened with one. */
@Composable
fun AddDeviceScreen(code: String?) {
    val core = LocalCore.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // The link being added: the one the screen was opened with, then the one scanned or pasted.
    val scanned = remember { mutableStateOf(code) }
    // "" until the link is approved or refused, then "added" or "invalid".
    val state = remember { mutableStateOf("") }
    var pasted by remember { mutableStateOf("") }
    var preview by remember { mutableStateOf<LinkPreview?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Null where the platform has no scanner, as on the desktop.
    val scan = rememberQrScanner { scanned.value = it }

    // Each new link is previewed; one the core can't read counts as invalid.
    LaunchedEffect(scanned.value) {
        preview = null
        val url = scanned.value ?: return@LaunchedEffect
        preview = core.previewDeviceLink(url)
        if (preview == null) state.value = "invalid"
    }

    Column(Modifier.fillMaxSize()) {
        QTopBar(title = "Add a device", onBack = { nav.pop() })
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val p = preview
            when {
                !core.canLinkDevices -> Text(
                    "Adding a device isn't available on this account.",
                    color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyLarge,
                )
                state.value == "added" -> {
                    Text("Device added", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "${p?.device ?: "The new device"} now opens your account.",
                        color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium,
                    )
                    PrimaryButton("Done", onClick = { nav.pop() }, modifier = Modifier.fillMaxWidth())
                }
                state.value == "invalid" -> {
                    Text(
                        "That link doesn't work. Make a new code on the new device and try again.",
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge,
                    )
                    PrimaryButton("Try again", onClick = {
                        pasted = ""; state.value = ""; scanned.value = null
                    }, modifier = Modifier.fillMaxWidth())
                }
                scanned.value == null -> {
                    Text(
                        "On the new phone or computer, choose to use an account you already have. It shows a code: scan it here, or paste its link.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    if (scan != null) SecondaryButton("Scan the code", onClick = scan)
                    OutlinedTextField(
                        value = pasted, onValueChange = { pasted = it },
                        label = { Text("Link from the new device") },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    PrimaryButton(
                        "Continue", onClick = { scanned.value = pasted.trim() },
                        modifier = Modifier.fillMaxWidth(), enabled = pasted.isNotBlank(),
                    )
                }
                p == null -> CircularProgressIndicator()
                else -> {
                    Text("Check that ${p.device} shows the same code", style = MaterialTheme.typography.titleMedium)
                    Text(p.sas.joinToString("   "), style = MaterialTheme.typography.headlineSmall)
                    Text(
                        "Add it only if they match: it gets your account, your chats and your people.",
                        color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium,
                    )
                    PrimaryButton("They match, add it", onClick = {
                        scope.launch { busy = true; approveScannedDevice(core, scanned, state); busy = false }
                    }, modifier = Modifier.fillMaxWidth(), loading = busy)
                    TextButton(onClick = { nav.pop() }) { Text("They don't match") }
                }
            }
        }
    }
}
