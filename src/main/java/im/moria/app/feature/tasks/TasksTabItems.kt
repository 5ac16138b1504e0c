/*
 * Holds fixed lazy-list item contents for the tasks tab: headers for the decision, in-progress and
 * finished sections, and an empty-state message for when nothing is in progress. Each is stored as
 * a composable lambda, so callers reuse one instance rather than building a new one on every
 * composition.
 */
package im.moria.app.feature.tasks

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.ui.EmptyState
import im.moria.app.ui.SectionLabel

/** Cached composable list items for the tasks tab. */
object TasksTabItems {
    internal val waitingHeader: @Composable LazyItemScope.() -> Unit = @Composable {
        // Section headers get a 4dp start inset; the empty state gets none.
        SectionLabel("Waiting for your decision", Modifier.padding(start = 4.dp))
    }

    internal val inProgressHeader: @Composable LazyItemScope.() -> Unit = @Composable {
        SectionLabel("In progress", Modifier.padding(start = 4.dp))
    }

    internal val nothingInProgress: @Composable LazyItemScope.() -> Unit = @Composable {
        // The body text tells the user how tasks get created.
        EmptyState(
            "Nothing in progress",
            "Mention an agent in a chat and ask it to fix, build or change something. Tasks it takes on show up here.",
        )
    }

    internal val finishedHeader: @Composable LazyItemScope.() -> Unit = @Composable {
        SectionLabel("Finished", Modifier.padding(start = 4.dp))
    }
}
