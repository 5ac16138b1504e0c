/*
 * Wraps animateScrollToItem so the caller suspends until the list reaches the index.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.lazy.LazyListState

/** Animates the list to the item at [index]. */
suspend fun scrollToItemAt(listState: LazyListState, index: Int) {
    listState.animateScrollToItem(index)
}
