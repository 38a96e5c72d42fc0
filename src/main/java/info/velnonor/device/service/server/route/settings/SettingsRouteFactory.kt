/*
 * Ktor route handlers that change device settings through DevicePolicyManager: system time, time
 * zone and screen brightness. Each public handler passes a lambda to setSettingsValue. That method
 * first checks device-owner status, then reads a SettingsValueEntity from the request body and
 * hands its value to the lambda. The lambda's Boolean result chooses the HTTP status.
 */
package info.velnonor.device.service.server.route.settings

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.provider.Settings

import info.velnonor.device.service.deviceowner.DevicePolicyManagerHolder
import info.velnonor.device.service.deviceowner.isOwnerApp

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

import javax.inject.Inject

import timber.log.Timber

class SettingsRouteFactory @Inject constructor(
    devicePolicyManagerHolder: DevicePolicyManagerHolder,
){

    /**
     * Resolved lazily, so the holder is read only when a handler first uses the manager or the
     * admin component.
     */
    private val devicePolicyManager: DevicePolicyManager by lazy { devicePolicyManagerHolder.devicePolicyManager }
    private val adminComponent: ComponentName by lazy { devicePolicyManagerHolder.adminComponent }

    suspend fun PipelineContext<Unit, ApplicationCall>.setSystemTime() {
        setSettingsValue { value ->
            if (Timber.treeCount > 0) {
                Timber.i("Setting system time to $value")
            }
            // The manager's Boolean result becomes the lambda's result, so false makes
            // setSettingsValue answer NotFound.
            devicePolicyManager.setTime(adminComponent, (value as Number).toLong())
        }
    }

    suspend fun PipelineContext<Unit, ApplicationCall>.setTimeZone() {
        setSettingsValue { value ->
            if (Timber.treeCount > 0) {
                Timber.i("Setting timezone to $value")
            }
            devicePolicyManager.setTimeZone(adminComponent, value as String)
        }
    }

    suspend fun PipelineContext<Unit, ApplicationCall>.setBrightness() {
        setSettingsValue { value ->
            val intValue = (value as Number).toInt()
            if (Timber.treeCount > 0) {
                Timber.i("Setting brightness to $value")
            }
            devicePolicyManager.setSystemSetting(adminComponent, Settings.System.SCREEN_BRIGHTNESS, intValue.toString())
            // This lambda always returns true, so the brightness route answers OK on success and
            // never NotFound.
            return@setSettingsValue true
        }
    }

    private suspend fun PipelineContext<Unit, ApplicationCall>.setSettingsValue(function: (Any) -> Boolean){
        // The owner check runs before the body is read, so a non-owner app answers 500 without
        // parsing the request.
        if(!devicePolicyManager.isOwnerApp()){
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("The application is not device owner!")
            return
        }
        try {
            // A body that cannot be converted to SettingsValueEntity throws
            // ContentTransformationException, which is answered with BadRequest.
            val entity = call.receive<SettingsValueEntity>()
            if (function(entity.value))
                call.respond(HttpStatusCode.OK)
            else
                call.respond(HttpStatusCode.NotFound)
        }catch (e: ContentTransformationException){
            call.respond(HttpStatusCode.BadRequest)
        }
    }

}
