/*
 * Starts services as foreground services and promotes a running service with the shared
 * notification.
 */
package com.mivonia.utils.service

import android.app.Service
import android.content.Context
import android.content.Intent
import com.mivonia.utils.service.notification.ServiceNotificationUtils
import kotlin.jvm.JvmStatic

object ServiceUtils {

    @JvmStatic
    fun startService(context: Context, serviceIntent: Intent) {
        // Android expects the started service to call startForeground soon after this call.
        context.startForegroundService(serviceIntent)
    }

    /**
     * The fixed id and the cached notification mean notificationId only matters on the first call
     * in the process.
     */
    @JvmStatic
    fun sendForegroundNotificationIfNeed(service: Service, notificationId: String) =
        service.startForeground(
            ServiceNotificationUtils.serviceId,
            ServiceNotificationUtils.getServiceNotification(service, notificationId).notification
        )
}
