/*
 * Routes a captured device-link code to the Add Device screen when a user exists.
 */
package im.moria.app

import androidx.compose.runtime.State

import im.moria.app.core.MoriaCore
import im.moria.app.nav.AppRequests
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route

/**
 * Opens the Add Device confirmation for a device link code, but only for a
 * device that has a signed-in user; otherwise the captured code is dropped.
 */
internal fun openAddDevice(core: MoriaCore, nav: Navigator, deviceCode: State<String?>) {
    val code = deviceCode.value ?: return
    // Unlike openChat's pending id, a code that arrives with no user is cleared, not kept.
    if (core.state.value.me != null) nav.push(Route.AddDevice(code)) else AppRequests.deviceLink.value = null
}
