/*
 * Checks that the player is launched once per boot: first through DeviceService start commands,
 * then directly on BootLaunchGuard with a fake clock, and finally through the boot broadcast
 * receiver. The tests share the process-wide bootLaunchGuard, so freshBoot rewinds its state
 * before each test. The guard test counts every launch block that actually runs, so both refused
 * and failed launches show up in the final count.
 */
package info.velnonor.device.service

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Looper
import info.velnonor.device.service.BootLaunchSource.BOOT_COMPLETED
import info.velnonor.device.service.BootLaunchSource.SONY_INITIAL_APP
import info.velnonor.device.service.TestDevice.PLAYER_PACKAGE
import info.velnonor.device.service.TestDevice.app
import info.velnonor.device.service.activity.MainActivity
import info.velnonor.device.service.service.DeviceService
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootLaunchTest {
    /** The process-wide guard outlives a test in this sandbox: each test starts from a fresh boot. */
    @Before
    fun freshBoot() {
        // These names must match BootLaunchGuard's private fields; reflection fails with
        // NoSuchFieldException if either one is renamed.
        for ((name, value) in listOf("hasRequestedLaunch" to false, "fallbackLaunchTime" to null)) {
            BootLaunchGuard::class.java.getDeclaredField(name).apply { isAccessible = true }.set(bootLaunchGuard, value)
        }
    }

    @Test
    fun deviceServiceStartsTheInstalledPlayerOncePerBoot() {
        // One service instance receives all the start commands below, so the guard state carries
        // over from one command to the next.
        val service = Robolectric.buildService(DeviceService::class.java).create()
        try {
            fun start(action: String): Intent? {
                service.withIntent(Intent(action)).startCommand(0, 1)
                // The wait lasts until the service scope has no running child jobs, so any launch
                // has already happened; idleUntil fails after its 10 s default.
                TestDevice.idleUntil { service.get().coroutineContext[Job]!!.children.none() }
                return shadowOf(app).nextStartedActivity
            }
            TestDevice.makeOwner()
            TestDevice.saveConfiguration()
            // The device is owner and configured, but no player is installed yet, so nothing
            // starts.
            assertNull(start(DeviceService.START_APP_ACTION))

            TestDevice.installPlayer()
            assertEquals(PLAYER_PACKAGE, start(DeviceService.START_APP_ACTION)?.component?.packageName)
            // Starting the player also grants it READ_PHONE_STATE through device policy.
            assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, TestDevice.devicePolicyManager
                .getPermissionGrantState(TestDevice.admin, PLAYER_PACKAGE, Manifest.permission.READ_PHONE_STATE))
            assertEquals(PLAYER_PACKAGE, start(BOOT_COMPLETED.action)?.component?.packageName)
            // After the BOOT_COMPLETED launch, a later SONY_INITIAL_APP, a repeated BOOT_COMPLETED
            // and an unknown action all launch nothing, while START_APP_ACTION still does.
            assertNull(start(SONY_INITIAL_APP.action))
            assertNull(start(BOOT_COMPLETED.action))
            assertNull(start("other"))
            assertNotNull(start(DeviceService.START_APP_ACTION))
        } finally {
            service.destroy()
        }
    }

    @Test
    fun guardLetsEachBootLaunchThroughOnce() {
        // now is read through the guard's clock lambda, so adding to it moves time for every guard
        // created below.
        var now = 10_000L
        var runs = 0
        fun BootLaunchGuard.ask(source: BootLaunchSource?) = request(source) { runs++ }

        BootLaunchGuard { now }.run {
            // A null source always runs the launch but does not set hasRequestedLaunch.
            assertTrue(ask(null))
            assertFalse(hasRequestedLaunch)
            assertTrue(ask(BOOT_COMPLETED))
            now += 59_999
            // 59,999 ms after the boot launch is still inside the window, so this SONY_INITIAL_APP
            // request is refused.
            assertFalse(ask(SONY_INITIAL_APP))
            // The window matches one Initial App request only; BOOT_COMPLETED stays done.
            assertTrue(ask(SONY_INITIAL_APP))
            assertFalse(ask(BOOT_COMPLETED))
            assertTrue(ask(null))
        }
        BootLaunchGuard { now }.run {
            assertTrue(ask(BOOT_COMPLETED))
            now += 60_000
            // At exactly 60,000 ms the window has closed, so the window covers less than 60,000
            // ms.
            assertTrue(ask(SONY_INITIAL_APP))
        }
        BootLaunchGuard { now }.run {
            assertTrue(ask(SONY_INITIAL_APP))
            // Once SONY_INITIAL_APP has launched first, BOOT_COMPLETED is refused.
            assertFalse(ask(BOOT_COMPLETED))
        }
        BootLaunchGuard { now }.run {
            // A launch that throws is not recorded, so the next request tries again.
            assertThrows(IllegalStateException::class.java) { request(BOOT_COMPLETED) { error("no activity") } }
            assertTrue(ask(BOOT_COMPLETED))
        }
        // Counting runs: the first guard runs 4 launches (null, BOOT_COMPLETED, the second
        // SONY_INITIAL_APP, null), the second runs 2, the third runs 1, and the fourth runs 1
        // after the throwing block, giving 8.
        assertEquals(8, runs)
    }

    @Test
    fun bootReceiverOpensMainActivityUntilALaunchWasRequested() {
        fun boot(): Intent? {
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            // The broadcast reaches the receiver only when the main looper is idled.
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(app).nextStartedActivity
        }
        val started = boot()!!
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(BOOT_COMPLETED.action, started.action)

        // Recording a launch on the shared guard is enough to stop the receiver from opening
        // MainActivity.
        bootLaunchGuard.request(SONY_INITIAL_APP) {}
        assertNull(boot())
    }
}
