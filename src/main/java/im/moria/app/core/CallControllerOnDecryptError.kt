/*
 * Surfaces a peer decrypt failure as a call-view error; the call itself keeps running.
 */
package im.moria.app.core

import im.moria.app.model.CallPhase

/** The relay's media-plane decrypt-error hook: if [cur] is still the live call, show an error on the call view. */
internal fun CallController.joinDecryptErrorHook(cur: CallController.Active) {
    // Hooks from a replaced call are ignored.
    if (active === cur && cur.view.phase != CallPhase.Ended) {
        set { it.copy(warning = "The other side's audio can't be decrypted. Try calling again.") }
    }
}
