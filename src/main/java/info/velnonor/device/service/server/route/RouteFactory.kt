/*
 * Bundles the per-area route factories so HttpServer needs one dependency, and wbRouting hands
 * each factory to its route group.
 */
package info.velnonor.device.service.server.route

import info.velnonor.device.service.server.route.action.ActionRouteFactory
import info.velnonor.device.service.server.route.settings.SettingsRouteFactory
import info.velnonor.device.service.server.route.system.SystemRouteFactory
import javax.inject.Inject

class RouteFactory @Inject constructor(
    val systemRouteFactory: SystemRouteFactory,
    val settingsRouteFactory: SettingsRouteFactory,
    val actionRouteFactory: ActionRouteFactory,
)
