/*
 * Loops forever reading pointer events, so it runs until the enclosing pointer-input coroutine is
 * cancelled.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

/**
 * Open a context menu on a right-click (desktop). Never consumes the event.
 */
internal suspend fun AwaitPointerEventScope.watchSecondaryPress(menu: MutableState<Boolean>) {
    while (true) {
        val e = awaitPointerEvent()
        // Only a press with the secondary button held sets the flag; this code never sets it back
        // to false.
        if (e.type == PointerEventType.Press && e.buttons.isSecondaryPressed) menu.value = true
    }
}
