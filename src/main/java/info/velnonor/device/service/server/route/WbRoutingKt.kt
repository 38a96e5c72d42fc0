/*
 * Installs routing and registers the system, settings and action route groups, each taking its own
 * factory from RouteFactory, so all their paths sit in one routing tree.
 */
@file:JvmName("WbRoutingKt")

package info.velnonor.device.service.server.route

import info.velnonor.device.service.server.route.action.actionsApi
import info.velnonor.device.service.server.route.settings.settingsApi
import info.velnonor.device.service.server.route.system.systemApi
import io.ktor.server.application.Application
import io.ktor.server.routing.routing

fun Application.wbRouting(routeFactory: RouteFactory) {
    routing {
        systemApi(routeFactory.systemRouteFactory)
        settingsApi(routeFactory.settingsRouteFactory)
        actionsApi(routeFactory.actionRouteFactory)
    }
}
