/*
 * Renders one row of a lazy reactions list from a list of (member id, emoji) pairs, chosen by
 * index. The workspace state gives the reactor's display name, whether they are an agent, and that
 * agent's owner. Rows that belong to the current member show a remove button, which passes the
 * same emoji and id back to the react callback. Sizes come from the private constants at the end
 * of the file.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.moria.app.model.PrincipalKind
import im.moria.app.model.WorkspaceState
import im.moria.app.theme.Q
import im.moria.app.ui.Avatar

/**
 * One reaction row: the reactor's avatar and name, then the emoji. The
 * viewer's own entries get a trailing action button, and agent reactors get
 * an attribution line naming their owner.
 */
internal class ReactionsSheetItem(
    private val items: List<Pair<String, String>>,
    private val ws: WorkspaceState,
    private val me: String,
    private val react: (emoji: String, mid: String) -> Unit,
) {
    /**
     * The index must be within the bounds of items; an index out of range throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each pair is (member id, emoji): ("m1", "👍") gives mid "m1" and e "👍".
        val (mid, e) = items[index]
        // A non-null result marks the reactor as an agent. It sets the avatar kind, the egress
        // passed to Avatar, and the attribution line.
        val who = ws.agent(mid)
        // Only the visible label becomes "You". The avatar still receives the real name.
        val label = if (mid == me) "You" else ws.nameOf(mid)
        Row(
            Modifier.fillMaxWidth().heightIn(min = ReactionsMinRow).padding(horizontal = ReactionsRowHPad),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Avatar(
                ws.nameOf(mid),
                if (who != null) PrincipalKind.Agent else PrincipalKind.Human,
                ReactionsAvatar, who?.egress, id = mid,
            )
            Spacer(Modifier.width(ReactionsRowGap))
            // Weight 1 gives the name column the leftover width, which pushes the button and emoji
            // to the row's end.
            Column(Modifier.weight(1f)) {
                Text(label, style = MaterialTheme.typography.bodyLarge)
                if (who != null) {
                    Text(
                        "AI agent run by ${ws.ownerName(who)}",
                        color = Q.colors.agent,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The test tag includes the emoji, so each of the viewer's reactions can be targeted
            // on its own.
            if (mid == me) {
                TextButton(
                    onClick = { react(e, mid) },
                    modifier = Modifier.semantics { testTag = "remove_reaction_$e" },
                ) { Text("×", style = MaterialTheme.typography.labelMedium) }
            }
            Text(
                e,
                Modifier.padding(start = ReactionsEmojiIndent),
                fontSize = ReactionsEmojiSize,
                fontFamily = EMOJI_FONT,
            )
        }
    }
}

/**
 * Sizing shared by every row: avatar, gaps, padding, a minimum height of 56dp and the emoji size.
 */
private val ReactionsAvatar = 36.dp
private val ReactionsRowGap = 12.dp
private val ReactionsRowHPad = 16.dp
private val ReactionsMinRow = 56.dp
private val ReactionsEmojiIndent = 8.dp
private val ReactionsEmojiSize = 22.sp
