/*
 * The call panel drawn over every screen while a call is in the workspace state: who it is with,
 * the phase (incoming or outgoing ringing, connecting, connected with a ticking duration, ended
 * with its reason), any warning or camera problem, and the buttons each phase allows, all wired
 * to the core through CallActions.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import im.moria.app.LocalCore
import im.moria.app.model.CallPhase
import im.moria.app.model.PrincipalKind
import im.moria.app.nowMillis
import im.moria.app.protocol.callDuration
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.Avatar

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * FlowRow, used for the buttons, needs the ExperimentalLayoutApi opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CallOverlay() {
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val ws by rememberWorkspace()
    // Without a call in the workspace state the overlay returns before drawing anything, so it can
    // be placed above every screen unconditionally.
    val call = ws.call ?: return
    // Remembered per core and scope, so each recomposition reuses the same lambdas; each one
    // launches a single core call in the overlay's scope. answer passes null and answerAudioOnly
    // passes false to the same core.answerCall.
    val a = remember(core, scope) {
        CallActions(
            answer = { scope.launch { core.answerCall(null) } },
            decline = { scope.launch { core.declineCall() } },
            end = { scope.launch { core.endCall() } },
            mute = { m -> scope.launch { core.setCallMuted(m) } },
            dismiss = { scope.launch { core.dismissCall() } },
            answerAudioOnly = { scope.launch { core.answerCall(false) } },
            camera = { on -> scope.launch { core.setCallCamera(on) } },
            switchCamera = { scope.launch { core.switchCallCamera() } },
        )
    }
    // A peer name carried on the call wins. Otherwise the name is looked up in the workspace by
    // the peer id.
    val name = call.peerName ?: ws.nameOf(call.peer)
    val kind = if (call.video) "video" else "voice"
    // Ticks once a second while connected.
    val now = remember { mutableLongStateOf(nowMillis()) }
    // A change of phase or connectedAt restarts this effect and cancels the running loop. When the
    // restart happens outside Connected, the loop body never runs, so ticking stops.
    LaunchedEffect(call.phase, call.connectedAt) {
        while (call.phase == CallPhase.Connected) {
            now.longValue = nowMillis()
            delay(1000)
        }
    }
    val status = when (call.phase) {
        CallPhase.Ringing -> if (call.outgoing) "Calling…" else "Incoming $kind call"
        CallPhase.Connecting -> "Connecting…"
        // Whole seconds since connectedAt: with connectedAt 10_000 and now 135_500 the difference
        // is 125_500 ms, and callDuration gets 125. A missing connectedAt gives 0. coerceAtLeast
        // keeps the value at 0 when connectedAt is later than the local clock.
        CallPhase.Connected -> callDuration(((now.longValue - (call.connectedAt ?: now.longValue)) / 1000).coerceAtLeast(0))
        // An end reason, when the call has one, replaces the generic text.
        CallPhase.Ended -> call.endReason ?: "Call ended"
    }
    // The full-size box lays a translucent black scrim over whatever is beneath and centres the
    // card on it.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)), contentAlignment = Alignment.Center) {
        Surface(shape = RoundedCornerShape(20.dp), tonalElevation = 6.dp, shadowElevation = 12.dp) {
            Column(
                Modifier.widthIn(min = 300.dp, max = 420.dp).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Avatar(name, PrincipalKind.Human, 72.dp, id = call.peer)
                Text(name, style = MaterialTheme.typography.titleLarge)
                Text(status, color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyMedium)
                // No video surface here: the camera and the peer's video show as their state.
                if (call.phase == CallPhase.Connected && call.video) {
                    // Only the parts that are on are joined with " · ". When neither is on, the
                    // string is empty and no line is drawn.
                    val video = listOfNotNull(
                        if (call.peerVideo) "$name's video is on" else null,
                        if (call.cameraOn) "Your camera is on" else null,
                    ).joinToString(" · ")
                    if (video.isNotEmpty()) Text(video, color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall)
                }
                // A warning and a camera error each get their own red line, and both can show at
                // once.
                call.warning?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                call.cameraError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                Box(Modifier.height(8.dp))
                // The red container colour marks the buttons that end or decline the call.
                val red = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
                    when (call.phase) {
                        // An incoming call offers Answer, Answer audio only (for video calls) and
                        // Decline. An outgoing ringing call offers only End.
                        CallPhase.Ringing -> if (!call.outgoing) {
                            Button(onClick = a.answer) { Text("Answer") }
                            if (call.video) FilledTonalButton(onClick = a.answerAudioOnly) { Text("Answer audio only") }
                            Button(onClick = a.decline, colors = red) { Text("Decline") }
                        } else {
                            Button(onClick = a.end, colors = red) { Text("End") }
                        }
                        CallPhase.Connecting -> Button(onClick = a.end, colors = red) { Text("End") }
                        CallPhase.Connected -> {
                            // Sends the opposite of the current muted flag. The label names the
                            // action the button takes, not the current state.
                            FilledTonalButton(onClick = { a.mute(!call.muted) }) { Text(if (call.muted) "Unmute" else "Mute") }
                            if (call.video) {
                                FilledTonalButton(onClick = { a.camera(!call.cameraOn) }) {
                                    Text(if (call.cameraOn) "Camera off" else "Camera on")
                                }
                                // Switching is offered only when the call reports at least two
                                // cameras.
                                if (call.cameras >= 2) FilledTonalButton(onClick = a.switchCamera) { Text("Switch camera") }
                            }
                            Button(onClick = a.end, colors = red) { Text("End") }
                        }
                        // An ended call stays on screen, showing its reason, until Close sends
                        // dismissCall to the core.
                        CallPhase.Ended -> FilledTonalButton(onClick = a.dismiss) { Text("Close") }
                    }
                }
            }
        }
    }
}
