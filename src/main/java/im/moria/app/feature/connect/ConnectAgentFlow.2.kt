/*
 * Builds the route screen for connecting an agent, with a top bar stacked above the connect flow
 * and both popping the route when dismissed. Also holds a numbered step heading and a helper that
 * picks a default agent name from the chosen app.
 */
package im.moria.app.feature.connect

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.model.AiApp
import im.moria.app.nav.localNav
import im.moria.app.ui.QTopBar

/**
 * Step heading with the number in a small primary-colored badge, followed by the step title.
 */
@Composable
private fun Numbered(n: Int, text: String) {
    Row(
        Modifier.padding(top = 20.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.primary) {
            Text(
                "$n",
                Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(text, style = MaterialTheme.typography.titleMedium)
    }
}

/** Route screen: top bar around the flow; going back or finishing the flow pops the route. */
@Composable
fun ConnectAgentScreen() {
    val nav = localNav.current
    Column(Modifier.fillMaxSize()) {
        // remember(nav) keeps one callback instance across recompositions until nav changes.
        QTopBar(title = "Connect an agent", onBack = remember(nav) { { nav.pop() } })
        // The flow's result argument is ignored; finishing always just pops.
        ConnectAgentFlow(onFinished = remember(nav) { { _ -> nav.pop() } })
    }
}

/**
 * Other gives "assistant", any runtime starting with "claude" collapses to "claude" (say
 * "claude-x" becomes "claude"), and other runtimes are used as-is.
 */
private fun suggestedName(app: AiApp): String =
    when {
        app == AiApp.Other -> "assistant"
        app.runtime.startsWith("claude") -> "claude"
        else -> app.runtime
    }
