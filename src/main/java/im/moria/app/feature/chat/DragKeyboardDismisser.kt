/*
 * Meant to be passed to collect on a Compose interaction flow: each emitted interaction is
 * checked, and only a drag start acts, so drag stops and cancels are ignored.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.flow.FlowCollector

/**
 * Hides the soft keyboard and clears focus as soon as a drag on the chat
 * starts ([DragInteraction.Start]).
 */
internal class DragKeyboardDismisser(
    private val chatKeyboard: SoftwareKeyboardController?,
    private val chatFocus: FocusManager,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is DragInteraction.Start) {
            // The controller may be null, so hiding is skipped but focus is still cleared.
            chatKeyboard?.hide()
            chatFocus.clearFocus()
        }
    }
}
