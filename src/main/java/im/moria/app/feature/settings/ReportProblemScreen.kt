/*
 * Shows a problem-report form, sends it, and then swaps the form for a confirmation view. All
 * state is held in remembered variables inside the composable. The send lambda runs in a
 * coroutine: it builds a payload with Reports.payload, posts it through Reports.send with an
 * httpRequest callback, and then sets either the sent flags or an error message. The crash
 * snapshot and the details text are captured once when the screen enters composition, so the
 * preview box shows the same string that is sent.
 */
package im.moria.app.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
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
import im.moria.app.nowMillis
import im.moria.app.usagePlatform
import im.moria.app.usageVersion
import im.moria.app.core.Reports
import im.moria.app.core.net.httpRequest
import im.moria.app.nav.LocalNav
import im.moria.app.theme.Q
import im.moria.app.ui.GroupRow
import im.moria.app.ui.ListGroup
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import kotlinx.coroutines.launch

/** Lets the user report a problem. Only what is displayed on this screen is sent,
 *  as a JSON POST to the core's directory URL. With [afterCrash] and a pending crash
 *  the description is prefilled. */
@Composable
public fun ReportProblemScreen(afterCrash: Boolean = false) {
    val nav = LocalNav.current
    val core = LocalCore.current
    val scope = rememberCoroutineScope()

    // Queried once with the current time and kept across recompositions; null means no pending
    // crash, which also makes the include toggle start off.
    val crash = remember { Feedback.crashes.current(nowMillis()) }
    // Crash text when a crash exists, otherwise general app details; this single string feeds both
    // the preview box and the payload.
    val details = remember { crash?.text ?: Feedback.appDetails() }
    var text by remember {
        // Prefilled only when both conditions hold: afterCrash true with no pending crash leaves
        // the field empty, so Send stays disabled until the user types.
        mutableStateOf(if (afterCrash && crash != null) "Moria closed unexpectedly." else "")
    }
    var include by remember { mutableStateOf(crash != null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var sentId by remember { mutableStateOf<String?>(null) }
    // The whole body switches on sent, not on sentId, so the confirmation view appears even when
    // no report id is displayed.
    var sent by remember { mutableStateOf(false) }

    // The lambda reads text, include and the other state through delegates at call time, so it
    // sends current values even though it is only rebuilt when scope or core change.
    val onSend: () -> Unit = remember(scope, core) {
        {
            scope.launch {
                // Setting busy disables Send and shows its loading state; resetting error hides
                // the message from a previous failed attempt.
                busy = true; error = null
                val body = Reports.payload(
                    text = text,
                    details = if (include) details else null,
                    crashAttached = include && crash != null,
                    platform = usagePlatform,
                    version = usageVersion,
                )
                // Reports.send receives a transport that returns the status and body as a pair;
                // Reports decides from that pair whether the result is Sent or Failed.
                when (val r = Reports.send(core.directoryUrl, body) { url, b ->
                    val resp = httpRequest("POST", url, mapOf("content-type" to "application/json"), b)
                    resp.status to resp.body
                }) {
                    is Reports.Result.Sent -> { Feedback.crashes.clear(); sentId = r.id; sent = true }
                    is Reports.Result.Failed -> error = r.message
                }
                // Reached after either branch, so Send is usable again after a failure and the
                // user can retry.
                busy = false
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        QTopBar("Report a problem", onBack = { nav.pop() })
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
                .padding(bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (sent) {
                Text("Sent. Thank you.", style = MaterialTheme.typography.titleMedium)
                sentId?.let { Text("Report $it", color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium) }
                Text(
                    "We read every report. To hear back from us, use Contact us in About.",
                    color = Q.colors.inkSoft,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Done leaves the screen; the confirmation view offers no way back to the form.
                PrimaryButton("Done", onClick = { nav.pop() }, modifier = Modifier.fillMaxWidth())
            } else {
                Text(
                    "Tell us what went wrong. Only what you see on this screen is sent: no " +
                        "messages, names or account details.",
                    color = Q.colors.inkSoft,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // take(4000) truncates longer input, so a large paste keeps only its first 4000
                // characters.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(4000) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("What happened?") },
                    minLines = 4,
                )
                ListGroup {
                    GroupRow(
                        title = "Include technical details",
                        subtitle = if (crash != null) "The last time Moria closed unexpectedly"
                            else "App version, platform and system",
                        trailing = { Switch(checked = include, onCheckedChange = { include = it }) },
                    )
                }
                // The preview follows the same include flag that decides whether details go into
                // the payload.
                if (include) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.small,
                        color = Q.colors.card,
                    ) {
                        SelectionContainer {
                            Text(
                                details,
                                modifier = Modifier.padding(12.dp),
                                color = Q.colors.inkSoft,
                                style = MaterialTheme.typography.bodySmall,
                                fontFamily = Q.mono.family,
                            )
                        }
                    }
                }
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                }
                // Enabled only when the description has a non-whitespace character and no send is
                // running, so a second send cannot start mid-request.
                PrimaryButton("Send", onClick = onSend, modifier = Modifier.fillMaxWidth(),
                    enabled = text.isNotBlank() && !busy, loading = busy)
            }
        }
    }
}
