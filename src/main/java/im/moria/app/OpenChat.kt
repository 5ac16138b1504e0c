/*
 * Turns a notification's chat id, read from Compose State, into a home-then-chat stack once the
 * core has a project open.
 */
package im.moria.app

import androidx.compose.runtime.State

import im.moria.app.core.MoriaCore
import im.moria.app.nav.AppRequests
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route

/**
 * Opens the chat a notification named on top of the home screen, but only once
 * a project is open; the request is then consumed. Without a project the
 * request is left in place.
 */
fun openChat(core: MoriaCore, nav: Navigator, tapped: State<String?>) {
    val id = tapped.value ?: return
    if (core.state.value.project != null) {
        nav.replaceAll(Route.Home)
        nav.push(Route.Chat(id))
        // Cleared only after navigating, so a call made without a project keeps the id for later.
        AppRequests.openChat.value = null
    }
}
