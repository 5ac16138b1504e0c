/*
 * Compose disposal result that unregisters a paste handler from FilePasteHook.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.DisposableEffectResult

class PasteHookDisposer(private val pasteFile: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        // The identity check leaves a newer registered handler untouched.
        if (FilePasteHook.handler === pasteFile) FilePasteHook.handler = null
    }
}
