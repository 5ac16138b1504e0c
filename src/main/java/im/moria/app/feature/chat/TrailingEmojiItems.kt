/*
 * Adds one 26-size grid cell per emoji, marked when its string is in mine, and passes the tapped
 * item to onPick.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.remember

internal fun LazyGridScope.trailingEmojiItems(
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
