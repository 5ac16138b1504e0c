/*
 * Emits a grid cell for each emoji at size 26, flagged when its string is in mine, with clicks
 * forwarding that item to onPick.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.remember

internal fun LazyGridScope.leadingEmojiItems(
    emojis: List<PickerEmoji>,
    mine: Set<String>,
    onPick: (PickerEmoji) -> Unit,
) {
    items(emojis) { item ->
        EmojiCell(
            emoji = item.emoji,
            mine = item.emoji in mine,
            size = 26,
            onClick = remember(onPick, item) { { onPick(item) } },
        )
    }
}
