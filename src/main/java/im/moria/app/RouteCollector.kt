/*
 * Adapts a navigator into a flow collector: every collected route is passed to replaceAll, in
 * emission order.
 */
package im.moria.app

import im.moria.app.nav.Navigator
import im.moria.app.nav.Route

import kotlinx.coroutines.flow.FlowCollector

/**
 * Performs the requested route replacement.
 */
internal class RouteCollector(private val nav: Navigator) : FlowCollector<Route> {
    override suspend fun emit(value: Route) = nav.replaceAll(value)
}
