/*
 * Shows the two confirmation dialogs for adding an agent, both driven by one AgentAdder. Each
 * dialog reads a nullable property of the adder, draws nothing while it is null, and sends its
 * button presses back to the adder. rememberAgentAdder creates the adder once per core, with a
 * coroutine scope tied to the calling composition.
 */
package im.moria.app.feature.agents

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import im.moria.app.LocalCore

/**
 * Asks the user to confirm adding the pending agent, naming the owner who is added with it.
 * Shows nothing while no agent is awaiting confirmation.
 */
@Composable
fun AgentAdderDialog(adder: AgentAdder) {
    // The early return leaves this composition empty, and a later recomposition shows the dialog
    // once confirming holds a value.
    val a = adder.confirming?.preview ?: return

    // Tapping outside or pressing back calls cancel, the same as Not now, so the dialog has only
    // two outcomes.
    AlertDialog(
        onDismissRequest = { adder.cancel() },
        confirmButton = {
            TextButton(onClick = { adder.confirm() }) { Text("Add to chat") }
        },
        dismissButton = {
            TextButton(onClick = { adder.cancel() }) { Text("Not now") }
        },
        title = { Text("Add ${a.name} and its owner?") },
        text = {
            Text(
                "Adding ${a.name} also adds its owner, ${a.operatorName}. " +
                    "Owners see everything their agent reads here. " +
                    "Both read only what is sent after they join.",
                style = MaterialTheme.typography.bodyMedium,
            )
        },
    )
}

/**
 * Asks whether a chat that allows local agents only should also allow agents that send what they
 * read off their owner's computer. Dismissing keeps the chat local only.
 */
@Composable
fun AllowOthersDialog(adder: AgentAdder) {
    val p = adder.allowing ?: return

    // Dismissing calls keepLocalOnly, which matches the doc comment's rule that dismissing keeps
    // the chat local only.
    AlertDialog(
        onDismissRequest = { adder.keepLocalOnly() },
        confirmButton = {
            TextButton(onClick = { adder.allowOthers() }) { Text("Allow others") }
        },
        dismissButton = {
            TextButton(onClick = { adder.keepLocalOnly() }) { Text("Keep it local only") }
        },
        title = { Text("Allow agents that aren't local?") },
        text = {
            Text(
                "This chat allows local agents only. ${p.preview.name} sends what it reads off its " +
                    "owner's computer, to an AI company or a server. Allowing it lets any agent " +
                    "like that be added here; everyone in the chat sees which ones do.",
                style = MaterialTheme.typography.bodyMedium,
            )
        },
    )
}
/** Per-screen adder, built against the core in scope. */
@Composable
fun rememberAgentAdder(): AgentAdder {
    val core = LocalCore.current
    // This scope is cancelled when the composable leaves the composition, so anything the adder
    // launches in it ends with the screen.
    val scope = rememberCoroutineScope()

    // Keyed on core, so a new core gets a new adder and the old adder and its state are no longer
    // used. Otherwise the same adder survives recomposition.
    return remember(core) { AgentAdder(core, scope) }
}
