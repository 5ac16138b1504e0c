/*
 * Runs onClick once for each pointer press made while the secondary button is held, inside a
 * pointer-input scope.
 */
package im.moria.app.feature.chat

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

/**
 * Invokes [onClick] for every press event that has the secondary button down.
 * Loops until the surrounding pointer-event scope is cancelled.
 */
private suspend fun AwaitPointerEventScope.awaitSecondaryPress(onClick: () -> Unit) {
    while (true) {
        val e = awaitPointerEvent()
        // Moves, releases and primary-only presses are ignored.
        if (e.type == PointerEventType.Press && e.buttons.isSecondaryPressed) onClick()
    }
}
