/*
 * Requests a host pairing token from the core and stores it in token, or stores a readable message
 * in failed if the call throws.
 */
package im.moria.app.feature.connect

import androidx.compose.runtime.MutableState

import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.EnrollmentToken

internal suspend fun createHostPairing(
    core: MoriaCore,
    token: MutableState<EnrollmentToken?>,
    failed: MutableState<String?>,
) {
    try {
        token.value = core.createHostPairing()
    } catch (e: Throwable) {
        failed.value = e.plainError()
    }
}
