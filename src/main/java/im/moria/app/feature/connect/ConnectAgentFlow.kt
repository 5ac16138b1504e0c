package im.moria.app.feature.connect

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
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
import im.moria.app.model.Agent
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import kotlinx.coroutines.launch

/**
 * Runs agent connection as a small state machine held in step: Choose, then Instructions for the
 * picked app, then Review once a matching enrollment arrives. Approving hands the agent to
 * onFinished, while rejecting keeps the review screen showing.
 */
@Composable
fun ConnectAgentFlow(onFinished: (Agent) -> Unit, onSkip: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    val core = LocalCore.current
    val ws by rememberWorkspace()
    val scope = rememberCoroutineScope()
    // step is remembered state, so it survives recomposition but starts again at Choose whenever
    // this flow re-enters composition.
    var step by remember { mutableStateOf<Step>(Step.Choose) }
    var busy by remember { mutableStateOf(false) }

    // Once a non-computer enrollment for the instructed app shows up, switch to reviewing the latest one.
    val instructionsForApp = step as? Step.Instructions
    // Keyed on both the enrollment list and the current Instructions step, so it reruns when
    // either changes; on any other step instructionsForApp is null and the effect does nothing.
    LaunchedEffect(ws.enrollments, instructionsForApp) {
        instructionsForApp?.let { instr ->
            val id = ws.enrollments.lastOrNull { it.app == instr.app && !it.computer }?.id
            // The step moves forward only when a match exists; with several matches, lastOrNull
            // takes the one that comes last in the list.
            if (id != null) step = Step.Review(id)
        }
    }

    // Each new value assigned to step animates the switch between screens.
    AnimatedContent(targetState = step, modifier = modifier, label = "connect") { current ->
        when (current) {
            Step.Choose -> Column(Modifier.fillMaxSize().padding(24.dp)) {
                ChooseAgent(onPick = { step = it }, onSkip = onSkip)
            }

            is Step.Instructions -> Column(
                Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
            ) {
                Back { step = Step.Choose }
                Title(current.label, "Follow these steps, then wait for your identity email.")
                // A null application is passed on as an empty string.
                McpInstructions(current.app, current.application ?: "", current.key)
            }

            is Step.Review -> Column(
                Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
            ) {
                Back { step = Step.Choose }
                Title("Name it", "It arrived. Check the words match on both screens.")
                // Shows only the enrollment under review; the list is empty once that id is gone
                // from ws.enrollments.
                ConnectionListCard(ws.enrollments.filter { it.id == current.id })
                // A reject runs on the composition's scope, with busy set before runStep and
                // cleared after it, so ReviewCard can reflect the pending call.
                ReviewCard(
                    requestId = current.id, busy = busy,
                    onApprove = { onFinished(it) },
                    onReject = { rid ->
                        scope.launch { busy = true; runStep { core.rejectEnrollment(ws.identityId.value, rid) }; busy = false }
                    },
                )
            }
        }
    }
}

/**
 * Heading plus softer body text, with fixed spacing above, between and below.
 */
@Composable
private fun Title(title: String, body: String) {
    Spacer(Modifier.height(12.dp))
    Text(text = title, style = MaterialTheme.typography.headlineMedium)
    Spacer(Modifier.height(6.dp))
    Text(text = body, color = Q.colors.inkSoft, style = MaterialTheme.typography.bodyLarge)
    Spacer(Modifier.height(24.dp))
}

@Composable
private fun Back(onClick: () -> Unit) {
    // Zero horizontal padding lines the arrow up with the column's left edge.
    TextButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 0.dp)) { Text("\u2190 Back") }
}
