/*
 * Creates StartApplicationUseCase objects for the HTTP server layer, handing each one the four
 * app-scoped dependencies that are injected once into this factory.
 */
package info.velnonor.device.service.server.usecase

import android.content.Context
import info.velnonor.device.service.SignageApplicationHandler
import info.velnonor.device.service.deviceowner.DevicePolicyManagerHolder
import info.velnonor.device.service.di.AppScope
import info.velnonor.device.service.useractivity.UserInactivityMonitor
import javax.inject.Inject

@AppScope
class ServerUseCaseFactory @Inject constructor(
    private val context: Context,
    private val devicePolicyManagerHolder: DevicePolicyManagerHolder,
    private val userInactivityMonitor: UserInactivityMonitor,
    private val signageApplicationHandler: SignageApplicationHandler
) {
    /**
     * Each call returns a new use case, but every instance shares the same injected context,
     * policy holder, inactivity monitor and signage handler, so any state lives in those objects
     * rather than in the use case.
     */
    fun getStartApplicationUseCase() = StartApplicationUseCase(
        context,
        devicePolicyManagerHolder,
        userInactivityMonitor,
        signageApplicationHandler
    )
}
