/*
 * Mounts the device's system HTTP endpoints under the "system" prefix and hands each request to a
 * matching SystemRouteFactory method, which builds the response.
 */
package info.velnonor.device.service.server.route.system

import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

fun Routing.systemApi(
    systemRouteFactory: SystemRouteFactory
) {
    route("system") {
        get("reboot"){
            with(systemRouteFactory) { rebootRoute() }
        }
        // Install is the only POST endpoint here; all the others answer GET.
        post("install"){
            with(systemRouteFactory) { install() }
        }
        get("checkUpdate"){
            with(systemRouteFactory) { checkUpdate() }
        }
        get("getLog"){
            with(systemRouteFactory) { getLog() }
        }
        get("getSerialNumber"){
            // This handler and getVersion receive the call context, not the pipeline itself.
            systemRouteFactory.getSerialNumber(this.context)
        }
        get("getVersion"){
            systemRouteFactory.getVersion(this.context)
        }
    }
}
