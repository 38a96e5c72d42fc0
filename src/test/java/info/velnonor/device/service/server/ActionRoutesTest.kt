/*
 * Tests the /action routes over DeviceApi and the inactivity overlay that startApplication sets
 * up. The first test posts startApplication with a timeout of 300. It expects 404 before the app
 * is device owner. Afterwards it expects 200 with the player launched, a restriction set, the
 * player dropped from the lock task list and one overlay view added. When the overlay goes, the
 * player is launched again with CLEAR_TASK. The second test uses a WindowManager proxy behind a
 * ContextWrapper to record which thread UserInactivityMonitor removes its overlay on.
 */
package info.velnonor.device.service.server

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.os.UserManager
import android.view.WindowManager
import info.velnonor.device.service.TestDevice
import info.velnonor.device.service.TestDevice.PLAYER_PACKAGE
import info.velnonor.device.service.TestDevice.app
import info.velnonor.device.service.useractivity.SimpleTimeoutWatcher
import info.velnonor.device.service.useractivity.UserInactivityMonitor
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DevicePolicyStandIn::class])
class ActionRoutesTest {
    /**
     * Built per test instance, so each test gets a fresh service; stop must close it.
     */
    private val api = DeviceApi()

    @After
    fun stop() = api.close()

    @Test
    fun startApplicationThenPlayerAgainAfterInactivity() {
        TestDevice.installPlayer()
        TestDevice.saveConfiguration()
        val body = """{"packageName": "$PLAYER_PACKAGE", "timeout": 300}"""
        // The app is not device owner yet, so the route answers 404.
        assertEquals(404, api.post("/action/startApplication", body).code)
        TestDevice.makeOwner()
        // other.app shows that only the player is taken off the lock task list.
        TestDevice.devicePolicyManager.setLockTaskPackages(TestDevice.admin, arrayOf(PLAYER_PACKAGE, "other.app"))
        // The shadow lists the views added to the window manager, which is how the overlay is
        // counted.
        val overlays: ShadowWindowManagerImpl = Shadow.extract(app.getSystemService(WindowManager::class.java))

        assertEquals(200, api.post("/action/startApplication", body).code)
        val launch = app.packageManager.getLaunchIntentForPackage(PLAYER_PACKAGE)!!
        assertEquals(launch.component, shadowOf(app).nextStartedActivity.component)
        assertTrue(app.getSystemService(UserManager::class.java).hasUserRestriction(UserManager.DISALLOW_ADD_USER))
        assertEquals(listOf("other.app"), TestDevice.devicePolicyManager.getLockTaskPackages(TestDevice.admin).toList())
        assertEquals(1, overlays.views.size)

        // Waits for the overlay to be removed; after that, the player must have been started a
        // second time with FLAG_ACTIVITY_CLEAR_TASK.
        TestDevice.idleUntil { overlays.views.isEmpty() }
        val again = shadowOf(app).nextStartedActivity
        assertEquals(launch.component, again.component)
        assertTrue(again.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun overlayIsRemovedOnTheMainThread() {
        val windowManager = app.getSystemService(WindowManager::class.java)
        val removedOn = AtomicReference<Thread>()
        // Forwards every WindowManager call to the real service and notes the thread of
        // removeView; args is null for calls without arguments, hence orEmpty.
        val recording = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WindowManager::class.java)) { _, method, args ->
            if (method.name == "removeView") removedOn.set(Thread.currentThread())
            method.invoke(windowManager, *args.orEmpty())
        }
        // Only WINDOW_SERVICE is swapped; every other service comes from the application.
        val context = object : ContextWrapper(app) {
            override fun getSystemService(name: String): Any? =
                if (name == Context.WINDOW_SERVICE) recording else super.getSystemService(name)
        }
        var timedOut = false
        // runBlocking returns once addOverlay returns; the removal and the callback come later,
        // while idleUntil turns the main looper.
        runBlocking { UserInactivityMonitor(context, SimpleTimeoutWatcher()).addOverlay(50) { timedOut = true } }

        TestDevice.idleUntil { removedOn.get() != null }
        assertTrue(timedOut)
        assertEquals(Looper.getMainLooper().thread, removedOn.get())
    }
}
