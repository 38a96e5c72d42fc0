/*
 * Launches another app, or the home screen, provided this app is the device owner. After a launch
 * that does not throw, it applies user restrictions and arms an inactivity overlay that brings the
 * signage application back when the timeout runs out.
 */
package info.velnonor.device.service.server.usecase

import android.content.Context
import android.content.Intent
import info.velnonor.device.service.SignageApplicationHandler
import info.velnonor.device.service.deviceowner.DevicePolicyManagerHolder
import info.velnonor.device.service.deviceowner.isOwnerApp
import info.velnonor.device.service.useractivity.UserInactivityMonitor
import timber.log.Timber

class StartApplicationUseCase(
    private val context: Context,
    private val devicePolicyManagerHolder: DevicePolicyManagerHolder,
    private val userInactivityMonitor: UserInactivityMonitor,
    private val signageApplicationHandler: SignageApplicationHandler
) {
    suspend fun execute(params: Params): Result<Unit> {
        // The owner check sits outside runCatching, so a non-owner call returns a bare Exception
        // that is never logged.
        if (!devicePolicyManagerHolder.devicePolicyManager.isOwnerApp()) {
            return Result.failure(Exception())
        }
        return kotlin.runCatching {
            // An empty package name selects the launcher through an ACTION_MAIN intent with
            // CATEGORY_HOME. NEW_TASK is needed to start an activity from a non-activity context.
            if (params.packageName.isEmpty()) {
                context.startActivity(Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
            } else {
                val intent = context.packageManager.getLaunchIntentForPackage(params.packageName)
                context.startActivity(intent)
            }
            // This step runs only when startActivity did not throw. Any exception inside the block
            // is logged and returned as the failure.
            devicePolicyManagerHolder.setUserRestrictions()
            // The timeout is passed to the overlay unchanged, and the overlay's callback restarts
            // the signage application.
            userInactivityMonitor.addOverlay(params.timeOut) {
                signageApplicationHandler.startSignageApplication()
            }
            Unit
        }.onFailure { e ->
            Timber.e(e)
        }
    }

    data class Params(val packageName: String, val timeOut: Long)
}
