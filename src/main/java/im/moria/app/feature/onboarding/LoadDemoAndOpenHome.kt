/*
 * Creates a fixed sample account, loads the demo data, then replaces the whole route stack with
 * Home.
 */
package im.moria.app.feature.onboarding

import im.moria.app.core.MoriaCore
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route

internal suspend fun loadDemoAndOpenHome(core: MoriaCore, nav: Navigator) {
    core.createAccount("Sam", "sam")
    core.loadDemo()
    nav.replaceAll(Route.Home)
}
