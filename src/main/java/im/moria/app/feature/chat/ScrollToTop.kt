/*
 * The caller suspends until the animated scroll to the list's first item finishes.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.lazy.LazyListState

/** Animates the list to the item at index 0. */
suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
