/*
 * Registers POST action/startApplication, which delegates to ActionRouteFactory only on Android 9
 * (API level P) or newer.
 */
@file:JvmName("ActionRoutesKt")

package info.velnonor.device.service.server.route.action

import android.os.Build
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.post
import io.ktor.server.routing.route

fun Routing.actionsApi(actionRouteFactory: ActionRouteFactory) {
    route("action") {
        post("startApplication") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                actionRouteFactory.startApplication(this)
            } else {
                // The status is set first so the plain-text reply below goes out as 403 Forbidden
                // instead of the default 200.
                context.response.status(HttpStatusCode.Forbidden)
                context.respond("Android version is under 9!")
            }
        }
    }
}
