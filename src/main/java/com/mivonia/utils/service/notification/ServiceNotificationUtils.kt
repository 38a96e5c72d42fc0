/*
 * Holds one ServiceNotification per process. Later calls return it regardless of the context or
 * notificationId passed in.
 */
package com.mivonia.utils.service.notification

import android.content.Context

object ServiceNotificationUtils {

    /**
     * The id passed to startForeground; Android requires it to be nonzero.
     */
    const val serviceId = 1

    private var serviceNotification: ServiceNotification? = null

    fun getServiceNotification(context: Context, notificationId: String) =
        serviceNotification ?: ServiceNotification(context, notificationId).also {
            serviceNotification = it
        }
}
