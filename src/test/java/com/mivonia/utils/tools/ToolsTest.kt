/*
 * Tools: intent and bundle dumps, an APK's package and version, thread names, reading a
 * stream whole, the time zone, starting an app, the store or the settings (with their fallbacks and
 * toasts), stopping an executor, a service's notification, and setting the clock through su and
 * the date stand-in. getMaxTextureSize needs EGL, which nothing here runs.
 */
package com.mivonia.utils.tools

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import com.mivonia.utils.captureLogs
import info.velnonor.device.service.TestDevice
import info.velnonor.device.service.TestDevice.app
import info.velnonor.device.service.service.DeviceService
import java.io.File
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * captureLogs returns each log line prefixed with its level letter, for example "D: ".
 */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {

    @Test
    fun dumpsLogIntentExtras() {
        val logs = captureLogs {
            // A null String extra is printed as "null".
            Tools.dumpIntent(Intent("show").putExtra("a", 1).putExtra("b", null as String?))
            Tools.dumpIntent(Intent("plain"))
            Tools.dumpBundle(Bundle())
        }
        assertEquals("D: Dumping intent (show)…", logs[0])
        // Extras are compared as a set because a Bundle does not fix their order.
        assertEquals(setOf("D: [a=1]", "D: [b=null]"), logs.subList(1, 3).toSet())
        // An intent without extras logs "bundle is null" at debug level, and an empty Bundle logs
        // a warning.
        assertEquals(listOf("D: Intent (plain) bundle is null.", "W: Bundle is empty."), logs.drop(3))
    }

    @Test
    fun apkPackageVersionAndThreadNames() {
        val apk = TestDevice.playerApk().path
        assertEquals(TestDevice.PLAYER_PACKAGE, Tools.getPackageName(app, apk))
        // The version name is read from the APK file itself, without installing it.
        assertEquals("1.0.0", Tools.getPackageVersion(app, apk))
        val notApk = File.createTempFile("not", ".apk").apply { deleteOnExit(); writeText("text") }.path
        // A file named .apk that holds text gives null for both the package and the version.
        assertNull(Tools.getPackageName(app, notApk))
        assertNull(Tools.getPackageVersion(app, notApk))

        // The thread name starts at ".utils", and a second argument is appended after "$".
        assertEquals(".utils.tools.Tools", Tools.getThreadName(Tools::class.java))
        assertEquals(".utils.tools.Tools\$io", Tools.getThreadName(Tools::class.java, "io"))
    }

    @Test
    fun readsAStreamWholeAcrossChunks() {
        // 1023 bytes, then a two-byte character across the 1024-byte chunk boundary.
        val text = "a".repeat(1023) + "é€" + "b".repeat(2000)
        // The whole text must come back unchanged, so a character whose bytes straddle a chunk
        // boundary has to be decoded in one piece.
        assertEquals(text, Tools.readAssetFile(text.byteInputStream()))
    }

    @Test
    fun timeZoneIsSetOnlyForKnownZones() {
        // The default time zone is JVM-wide, so it is saved here and restored in finally.
        val before = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            assertEquals(false, Tools.setTimeZone(app, "Mars/Olympus_Mons"))
            // Zone ids match case-sensitively, so the lowercase id is rejected and the default
            // stays UTC.
            assertEquals(false, Tools.setTimeZone(app, "asia/tokyo"))
            assertEquals("UTC", TimeZone.getDefault().id)
            assertEquals(true, Tools.setTimeZone(app, "Asia/Tokyo"))
            assertEquals("Asia/Tokyo", TimeZone.getDefault().id)
        } finally {
            TimeZone.setDefault(before)
        }
    }

    @Test
    fun startsAppsStoreAndSettingsAsNewTasks() {
        val shadow = shadowOf(app)
        TestDevice.installPlayer()
        // An installed package is launched through its own component.
        Tools.startApplication(app, TestDevice.PLAYER_PACKAGE)
        assertEquals(TestDevice.PLAYER_PACKAGE, shadow.nextStartedActivity.component!!.packageName)

        // Pops the next started intent and requires NEW_TASK, which Android needs when an activity
        // is started from a non-Activity context.
        fun next(): Intent = shadow.nextStartedActivity.also { assertTrue(it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0) }
        Tools.startApplication(app, "com.absent")
        // An absent package opens its market details page.
        assertEquals(Uri.parse("market://details?id=com.absent"), next().data)
        Tools.startPlayStore(app)
        assertEquals(Uri.parse("http://play.google.com/store"), next().data)
        Tools.startSettings(app)
        assertEquals(Settings.ACTION_SETTINGS, next().action)

        // Without a store app the store's web page opens in a browser; without one either, a toast.
        shadow.checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.absent"))
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.browser"; name = "Browser" } }
        // Only the web details page for com.absent resolves, and the market URI does not.
        shadowOf(app.packageManager).addResolveInfoForIntent(web, browser)
        Tools.startApplication(app, "com.absent")
        assertEquals(web.data, next().data)
        for ((start, name) in listOf<Pair<() -> Unit, String>>(
            { Tools.startApplication(app, "com.other") } to "Google Play Store",
            { Tools.startPlayStore(app) } to "Google Play Store",
            { Tools.startSettings(app) } to Settings.ACTION_SETTINGS,
        )) {
            start()
            assertNull(shadow.nextStartedActivity)
            assertEquals("Unable to start $name", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun stoppingAnExecutorInterruptsItsTask() {
        val executor = Executors.newSingleThreadExecutor()
        val started = CountDownLatch(1)
        val interrupted = CountDownLatch(1)
        executor.execute {
            started.countDown()
            // The interrupt that stopExecutorService sends ends the sleep early.
            try { Thread.sleep(10_000) } catch (e: InterruptedException) { interrupted.countDown() }
        }
        // Waiting here makes sure the task is already sleeping when the stop arrives.
        started.await()
        Tools.stopExecutorService(executor)
        // stopExecutorService returns only after the executor has terminated, so the latch is
        // already down and waiting 0 s is enough.
        assertTrue(executor.isTerminated)
        assertTrue(interrupted.await(0, TimeUnit.SECONDS))
    }

    @Test
    fun serviceNotificationIsOngoingOnASilentChannel() {
        val notification = Tools.createNotificationForService(app, DeviceService::class.java)
        // The channel id is the service class name followed by "Notification", and the channel is
        // named after the class.
        val channelId = DeviceService::class.java.name + "Notification"
        assertEquals(channelId, notification.channelId)
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(channelId)
        // IMPORTANCE_NONE makes the channel silent.
        assertEquals(NotificationManager.IMPORTANCE_NONE, channel.importance)
        assertEquals(DeviceService::class.java.name, channel.name)
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        assertNotNull(notification.smallIcon)
        // The content PendingIntent is immutable.
        assertTrue(notification.contentIntent.isImmutable)
    }

    @Test
    fun dateIsSetThroughTheRootShell() {
        // The su and date stand-ins take the command; nothing sets this machine's clock.
        val before = System.currentTimeMillis()
        // An empty log means the call neither failed nor warned.
        assertEquals(emptyList<String>(), captureLogs { Tools.setDateTime(946_684_800_000L) })
        // This machine's clock did not go backwards.
        assertTrue(System.currentTimeMillis() >= before)
    }
}
