/*
 * Translates each collected menu action into navigator calls; because the when is the expression
 * body, any new MenuAction kind must be handled here.
 */
package im.moria.app

import im.moria.app.nav.MenuAction
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route

import kotlinx.coroutines.flow.FlowCollector

/**
 * Performs a requested application-menu action.
 */
internal class MenuActionCollector(private val nav: Navigator) : FlowCollector<MenuAction> {
    /**
     * Settings and About push over the current stack; only NewChat and SwitchTab reset it first.
     */
    override suspend fun emit(value: MenuAction) = when (value) {
        // A new chat always opens over a fresh home screen.
        is MenuAction.NewChat -> {
            nav.replaceAll(Route.Home)
            nav.push(Route.NewChat)
        }
        // Close any open screen before switching the home tab.
        is MenuAction.SwitchTab -> {
            nav.replaceAll(Route.Home)
            nav.setHomeTab(value.index)
        }
        is MenuAction.Settings -> nav.push(Route.Settings)
        is MenuAction.About -> nav.push(Route.About)
    }
}
