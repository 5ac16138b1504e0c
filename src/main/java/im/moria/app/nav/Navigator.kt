/*
 * The route stack the whole app shares. It is Compose state, so anything that reads the stack,
 * the current route or the home tab recomposes when they change. LocalNav hands the one navigator
 * App creates to every screen.
 */
package im.moria.app.nav

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.staticCompositionLocalOf

/** The navigator, provided at the app root. */
val LocalNav = staticCompositionLocalOf<Navigator> {
    // Like LocalCore, a read outside App's provider fails at once.
    error("Navigator not provided")
}

/**
 * A stack of routes that starts with [start] and is never empty: its first entry is the root,
 * its last the route on screen.
 */
class Navigator(start: Route) {
    private val routes = mutableStateListOf(start)

    val stack: List<Route> get() = routes
    val current: Route get() = routes.last()
    /** False on the root, so back has nothing left to close. */
    val canPop: Boolean get() = routes.size > 1

    /** The selected Home tab: Chats 0, Tasks 1, Agents 2, People 3. */
    val homeTab: Int get() = tab.intValue
    private val tab = mutableIntStateOf(0)

    fun push(route: Route) {
        routes.add(route)
    }

    /** Closes the top route; the root stays. */
    fun pop() {
        if (canPop) routes.removeAt(routes.lastIndex)
    }

    /** Drops the whole stack; [route] becomes the only entry. */
    fun replaceAll(route: Route) {
        // The root is overwritten rather than the list cleared, so the stack is never seen empty.
        routes.removeRange(1, routes.size)
        routes[0] = route
    }

    /** Swaps the top route for [route], so back skips the one replaced. */
    fun replaceTop(route: Route) {
        routes[routes.lastIndex] = route
    }

    /**
     * Opens a route from a list or a detail pane. With [twoPane] a detail route takes the place of
     * everything above the root, so the pane beside Home shows it and back returns to Home; any
     * other route, or a single pane, is pushed.
     */
    fun open(route: Route, twoPane: Boolean) {
        if (twoPane && route.isDetail) {
            routes.removeRange(1, routes.size)
            routes.add(route)
        } else push(route)
    }

    fun setHomeTab(index: Int) {
        tab.intValue = index
    }
}
