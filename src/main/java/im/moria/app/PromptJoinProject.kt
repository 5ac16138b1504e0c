/*
 * Pushes the join screen for a pending invite on a device with an open project, and never clears
 * the invite itself.
 */
package im.moria.app

import androidx.compose.runtime.State

import im.moria.app.core.MoriaCore
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route

/**
 * Asks a device that already has a project open to join the project an invite
 * link names, unless the join screen is already showing.
 */
fun promptJoinProject(core: MoriaCore, nav: Navigator, invite: State<String?>) {
    if (invite.value == null) return
    if (core.state.value.project == null) return
    // Comparing against current keeps repeated calls from stacking duplicates, but a join screen
    // lower in the stack is not checked.
    if (nav.current != Route.JoinProject) nav.push(Route.JoinProject)
}
