/*
 * Checks what DeviceService does when it is created and when its package is replaced. The first
 * test clears the notification that ServiceNotificationUtils keeps, then creates the service. It
 * checks the foreground notification id, icon and channel, and that the content intent opens
 * MainActivity, destroying the service afterward. The second test sends ACTION_MY_PACKAGE_REPLACED
 * and expects the service to be started only once the app is device owner.
 */
package info.velnonor.device.service.service

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.mivonia.utils.service.notification.ServiceNotificationUtils
import info.velnonor.device.service.TestDevice
import info.velnonor.device.service.TestDevice.app
import info.velnonor.device.service.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceServiceTest {
    @Test
    fun postsTheForegroundNotification() {
        // The notification is kept for the process; this sandbox's earlier tests had other devices.
        ServiceNotificationUtils::class.java.getDeclaredField("serviceNotification")
            .apply { isAccessible = true }.set(ServiceNotificationUtils, null)
        val service = Robolectric.buildService(DeviceService::class.java).create()
        try {
            val shadow = shadowOf(service.get())
            val notification = shadow.lastForegroundNotification
            assertEquals(ServiceNotificationUtils.serviceId, shadow.lastForegroundNotificationId)
            assertEquals(0x7f07009a, notification.smallIcon.resId)
            assertEquals("ic_foreground_service", app.resources.getResourceEntryName(notification.smallIcon.resId))
            // The channel is looked up by the id the notification carries.
            val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId)
            assertEquals("device_service_channel", channel.id)
            assertEquals(app.getString(com.mivonia.utils.R.string.service_notification), channel.name)
            assertEquals("Device service", channel.name)
            assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        } finally {
            // Destroyed even when an assertion fails, so the service does not outlive the test.
            service.destroy()
        }
    }

    @Test
    fun packageReplacedRestartsTheServiceWhileOwner() {
        // Sends the broadcast, runs the main looper so receivers get it, then takes the next
        // started service, or null if there is none.
        fun replaced(): Intent? {
            app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(app).nextStartedService
        }
        // Not device owner yet, so nothing is restarted.
        assertNull(replaced())
        TestDevice.makeOwner()
        assertEquals(DeviceService::class.java.name, replaced()?.component?.className)
    }
}
