/*
 * Builds the persistent notification a foreground service shows. The init block registers a
 * notification channel. The notification is then built on that channel with a tap action that
 * opens the app's launch activity.
 */
package com.mivonia.utils.service.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.mivonia.utils.R

class ServiceNotification(private val context: Context, notificationId: String) {

    private val notificationChannel: NotificationChannel

    /**
     * This block must come before the notification initializer, because properties initialize in
     * declaration order and the notification reads notificationChannel.id.
     */
    init {
        with(
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ) {
            notificationChannel = this@ServiceNotification.getNotificationChannel(notificationId)
            createNotificationChannel(notificationChannel)
        }
    }

    /**
     * Ongoing, so the user cannot swipe it away. Minimum priority keeps it as unobtrusive as
     * possible.
     */
    val notification: Notification = NotificationCompat.Builder(context, notificationChannel.id)
        .setSmallIcon(R.drawable.ic_foreground_service)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setContentIntent(pendingLaunchIntent)
        .build()

    /**
     * IMPORTANCE_NONE channels show no notifications. Recreating an existing channel id keeps the
     * importance it was first given.
     */
    private fun getNotificationChannel(notificationId: String) = NotificationChannel(
        notificationId,
        context.getString(R.string.service_notification),
        NotificationManager.IMPORTANCE_NONE
    ).apply {
        lockscreenVisibility = Notification.VISIBILITY_PRIVATE
    }

    /**
     * The getter builds a new PendingIntent with request code 0 on every access.
     * getLaunchIntentForPackage may return null.
     */
    private val pendingLaunchIntent: PendingIntent
        get() = PendingIntent.getActivity(
            context,
            0,
            context.packageManager
                .getLaunchIntentForPackage(context.packageName),
            PendingIntent.FLAG_IMMUTABLE
        )
}
