package im.moria.app

import im.moria.app.nav.AppRequests
import im.moria.app.nav.Navigator

/**
 * Applies every route request from [AppRequests] to [nav]. The shared flow
 * never completes, so this only ends by cancellation.
 */
internal suspend fun collectRoutes(nav: Navigator): Nothing =
    AppRequests.route.collect(RouteCollector(nav))
