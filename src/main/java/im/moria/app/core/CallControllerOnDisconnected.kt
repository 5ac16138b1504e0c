/*
 * Ends the current call when its media connection drops.
 */
package im.moria.app.core

import im.moria.app.model.CallPhase

/** The relay's media-plane disconnected hook: if [cur] is still the live call, tear it down. */
internal suspend fun CallController.joinDisconnectedHook(cur: CallController.Active) {
    // A hook from a replaced call never ends the newer one.
    if (active === cur && cur.view.phase != CallPhase.Ended) {
        endNow()
    }
}
