/*
 * Shows controls for setting or removing an agent's photo, once the core has answered whether that
 * is allowed for this agent. Picks and removals go through one send pipeline, which runs
 * changeAgentPhoto in the composition's coroutine scope and writes the busy, failure and note
 * states that the layout below reads. The settings query and the picker are both set up before the
 * layout decides what to draw.
 */
package im.moria.app.feature.agents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.PickedFile
import im.moria.app.core.MoriaCore
import im.moria.app.feature.chat.rememberPhotoChooser
import im.moria.app.model.Agent
import im.moria.app.model.AgentPhotoSetting
import im.moria.app.squareJpeg
import im.moria.app.theme.Q
import kotlinx.coroutines.launch

/**
 * Controls to set or remove an agent's photo, offered only when the
 * core's photo setting allows it. A picked image is cropped to a square
 * on the client before it is sent; the core's reason for a failure is
 * shown under the buttons.
 */

/**
 * Test seam: a non-null provider supplies the picker the controls use
 * instead of [rememberPhotoChooser]. Null by default.
 */
val LocalPhotoPickerForTests: ProvidableCompositionLocal<(((PickedFile) -> Unit) -> (() -> Unit)?)?> =
    compositionLocalOf { null }

/**
 * The send path the controls use. The chooser bytes are cropped to a
 * square by [crop] (defaulting to [squareJpeg]), except removal
 * (`null`), which is sent unmodified. A failed crop ([crop] returning
 * null for a non-null pick) returns a fixed user-facing reason and never
 * reaches [core]; otherwise the result is [MoriaCore.setAgentPhoto]'s
 * reason, or null on success.
 */
suspend fun changeAgentPhoto(
    core: MoriaCore,
    agentId: String,
    picked: ByteArray?,
    crop: (ByteArray) -> ByteArray? = { squareJpeg(it) },
): String? {
    // A null pick stays null and never reaches crop, so removal sends null to the core; a non-null
    // pick becomes whatever crop returns.
    val jpeg = picked?.let(crop)
    // This case is only for a pick that crop rejects: bytes in, null out. The removal case also
    // has a null jpeg, but picked is null there, so it skips this return.
    if (picked != null && jpeg == null) return "That file isn't a photo this device can read."
    return core.setAgentPhoto(agentId, jpeg)
}

@Composable
fun AgentPhotoControls(agent: Agent) {
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val agentId = agent.id
    // Setting starts null and is fetched once per agentId. A throwing query becomes canSet = false
    // with no problem text, so the controls then show nothing at all.
    val setting by remember(agentId) { mutableStateOf<AgentPhotoSetting?>(null) }
        .let { state ->
            LaunchedEffect(agentId) {
                state.value = runCatching { core.agentPhotoSetting(agentId) }
                    .getOrDefault(AgentPhotoSetting(canSet = false))
            }
            return@let state
        }
    var busy by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<String?>(null) }

    // The send pipeline shared by "pick a photo" and "remove". picked ==
    // null removes the photo; changeAgentPhoto never crops a null.
    fun send(picked: ByteArray?) {
        scope.launch {
            // Failure and note are cleared before the call, so a result from an earlier attempt is
            // not shown during or after this one.
            busy = true
            failure = null
            note = null
            // A null result means success. The confirmation note is written only in that case, so
            // note and failure are never both set by one send.
            failure = changeAgentPhoto(core, agent.id, picked)
            if (failure == null) {
                // The wording of the note depends on whether bytes were sent or the photo was
                // removed.
                note = if (picked == null) {
                    "Removed. People see its initials again; copies already downloaded may stay on their devices."
                } else {
                    "Saved. It's public, like its profile, and shows in its chats once its " +
                        "computer has updated them."
                }
            }
            busy = false
        }
    }

    // The callback is remembered per scope, core and agent, so the picker gets a stable lambda
    // across recompositions.
    val onPicked = remember(scope, core, agent) { { f: PickedFile -> send(f.bytes) } }
    // The picker from the test seam when one is provided, else the
    // platform photo chooser.
    val pick = LocalPhotoPickerForTests.current?.invoke(onPicked) ?: rememberPhotoChooser(onPicked)

    // Until the setting arrives, nothing is drawn. The picker above is still created on every
    // composition, including this one.
    val s = setting ?: return
    // When setting is not allowed, only the core's problem text is shown, if it gave one. No
    // buttons are shown.
    if (!s.canSet) {
        s.problem?.let {
            Text(
                it,
                color = Q.colors.inkSoft,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            )
        }
        return
    }
    Column(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // While a send is running, the buttons are replaced by a progress row. A second pick or
        // removal can't be started from here until busy goes false.
        if (busy) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "Sending it to its computer…",
                    color = Q.colors.inkSoft,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // If the picker is null, no pick button is shown. Removal may still be offered.
                if (pick != null) {
                    // The label depends on photoUrl. An agent without a photo gets "Add a photo",
                    // and one with a photo gets "Change photo".
                    TextButton(onClick = pick) {
                        Text(
                            if (agent.photoUrl == null) {
                                "Add a photo"
                            } else {
                                "Change photo"
                            },
                        )
                    }
                }
                // Removal is offered only while the agent has a photo URL.
                if (agent.photoUrl != null) {
                    TextButton(onClick = { send(null) }) { Text("Remove photo") }
                }
            }
        }
        // The confirmation note uses the soft ink colour.
        note?.let {
            Text(
                it,
                color = Q.colors.inkSoft,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
        // The core's failure reason, or the fixed crop message, uses the theme's error colour.
        failure?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
    }
}
