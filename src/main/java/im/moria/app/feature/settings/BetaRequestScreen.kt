/*
 * Renders a form that asks the Directory for an iPhone beta invite, and exposes a flag saying
 * whether the current platform offers one. The screen keeps the name, email, busy, error and sent
 * values in remembered state and checks the email on every recomposition. Pressing Send builds a
 * payload through BetaRequests and posts it with httpRequest. The outcome then either switches the
 * screen to a confirmation or shows an error message.
 */
package im.moria.app.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.core.BetaRequests
import im.moria.app.core.net.httpRequest
import im.moria.app.usagePlatform
import im.moria.app.nav.LocalNav
import im.moria.app.theme.Q
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import kotlinx.coroutines.launch

/** Whether this platform offers to request an iPhone beta invite. */
val offersIphoneBeta: Boolean
    get() = BetaRequests.source(usagePlatform) != null

/** A name and email form that asks the Directory for an iPhone beta invite. */
@Composable
fun BetaRequestScreen() {
    val nav = LocalNav.current
    val core = LocalCore.current
    // Coroutines started from this scope belong to the composition, so a send in flight is
    // cancelled if the screen leaves it.
    val scope = rememberCoroutineScope()

    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // A null value shows no message; the error is cleared when a send starts and whenever the
    // email is edited.
    var error by remember { mutableStateOf<String?>(null) }
    var sent by remember { mutableStateOf(false) }

    // The source is null on platforms without the beta, which is the same test offersIphoneBeta
    // applies.
    val source = BetaRequests.source(usagePlatform)
    val emailOk = BetaRequests.isValidEmail(email)

    Column(modifier = Modifier.fillMaxSize()) {
        QTopBar(title = "Get the iPhone app (beta)", onBack = { nav.pop() })
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Both the directory URL and the source must be present. The labelled return leaves
            // only the inner Column, so the top bar with its back action still shows.
            if (core.directoryUrl == null || source == null) { Text("Not available in the demo.", style = MaterialTheme.typography.bodyMedium, color = Q.colors.inkSoft); return@Column }

            // Once a send succeeds, the form is replaced for good, because nothing sets sent back
            // to false.
            if (sent) {
                Text("Thanks. We'll email you an invite from Apple's TestFlight.", style = MaterialTheme.typography.titleMedium)
                PrimaryButton(text = "Done", onClick = { nav.pop() }, modifier = Modifier.fillMaxWidth())
                return@Column
            }

            Text(
                "We'll email you an invite from Apple's TestFlight. We keep your email only until we've invited you, then delete it.",
                style = MaterialTheme.typography.bodyMedium, color = Q.colors.inkSoft,
            )
            // Input is cut to 100 characters, so pasting 150 keeps only the first 100; the email
            // field does the same at 200.
            OutlinedTextField(value = name, onValueChange = { name = it.take(100) }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // The hint appears only after something is typed, so an empty field is not marked red.
            // Send still follows emailOk alone.
            val showEmailError = email.isNotBlank() && !emailOk
            OutlinedTextField(
                value = email, onValueChange = { email = it.take(200); error = null }, singleLine = true,
                label = { Text("Email") },
                supportingText = if (showEmailError) { { Text("Enter a valid email address.") } } else null,
                isError = showEmailError,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )

            error?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error) }

            PrimaryButton(
                text = "Send", onClick = {
                    scope.launch {
                        // Setting busy first disables the button while the request runs, so
                        // repeated taps cannot post twice.
                        busy = true; error = null
                        val outcome = BetaRequests.send(
                            directory = core.directoryUrl,
                            body = BetaRequests.payload(name, email, source),
                            post = { url, json -> httpRequest("POST", url, mapOf("content-type" to "application/json"), json).let { it.status to it.body } },
                        )
                        // The when covers Sent and Failed; a failure keeps the form and shows the
                        // message above the button.
                        when (outcome) {
                            BetaRequests.Result.Sent -> sent = true
                            is BetaRequests.Result.Failed -> error = outcome.message
                        }
                        // Busy is cleared after either outcome, which enables Send again if the
                        // email is still valid.
                        busy = false
                    }
                },
                enabled = emailOk && !busy, loading = busy, modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
