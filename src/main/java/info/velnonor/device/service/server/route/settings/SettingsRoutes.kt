/*
 * Registers three POST endpoints under "settings" for system time, time zone and brightness, and
 * forwards each to its SettingsRouteFactory handler only when the device runs Android 9 (API 28)
 * or newer.
 */
package info.velnonor.device.service.server.route.settings

import android.os.Build
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.post
import io.ktor.server.routing.route

fun Routing.settingsApi(settingsRouteFactory: SettingsRouteFactory) {
    route("settings") {
        post("systemTime") {
            // Each route repeats this check, so on older devices the factory is never reached.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The handler gets the whole pipeline context, which gives it the call to work
                // with.
                with(settingsRouteFactory) { setSystemTime() }
            } else {
                // The 403 status is set before responding so the plain-text reply carries it.
                call.response.status(HttpStatusCode.Forbidden)
                call.respond("Android version is under 9!")
            }
        }
        post("timezone") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                with(settingsRouteFactory) { setTimeZone() }
            } else {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond("Android version is under 9!")
            }
        }
        post("brightness") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                with(settingsRouteFactory) { setBrightness() }
            } else {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond("Android version is under 9!")
            }
        }
    }
}
