/*
 * Launches MainActivity with different intents under Robolectric and checks, for each one, which
 * DeviceService action it starts, whether the configuration dialog appears and whether the
 * activity finishes. Device-owner state, the installed player and the saved configuration are set
 * up through TestDevice before launching.
 */
package info.velnonor.device.service.activity

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.Intent
import info.velnonor.device.service.BootLaunchSource
import info.velnonor.device.service.TestDevice
import info.velnonor.device.service.TestDevice.app
import info.velnonor.device.service.service.DeviceService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() drives the activity through create, start and resume before returning it.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * This fails if no service was started or if the service is not DeviceService; a null action
     * means a plain start.
     */
    private fun startedServiceAction(): String? {
        val started = shadowOf(app).nextStartedService
        assertEquals(DeviceService::class.java.name, started.component!!.className)
        return started.action
    }

    @Test
    fun ownerStartsServiceAndShowsDialogWhileNoPlayerIsInstalled() {
        TestDevice.makeOwner()
        val activity = launch()

        // With no player installed, the service is started without any action, and the dialog
        // stays open.
        assertNull(startedServiceAction())
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("Configuration"))
        assertFalse(activity.isFinishing)
        // The activity grants READ_PHONE_STATE to its own package.
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, TestDevice.devicePolicyManager
            .getPermissionGrantState(TestDevice.admin, app.packageName, Manifest.permission.READ_PHONE_STATE))
    }

    @Test
    fun notOwnerToastsAndFinishes() {
        val activity = launch()

        assertTrue(activity.isFinishing)
        assertNull(shadowOf(app).nextStartedService)
        // The toast may be posted after launch returns, so the test waits for it.
        TestDevice.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Application is not a device owner!"))
    }

    @Test
    fun launchSourcesGiveTheirServiceActions() {
        TestDevice.makeOwner()
        TestDevice.installPlayer()
        TestDevice.saveConfiguration()

        // ACTION_CONFIGURE shows the dialog with a plain service start, even when the player is
        // installed and configured.
        val configure = launch(Intent(MainActivity.ACTION_CONFIGURE))
        assertNull(startedServiceAction())
        assertNotNull(configure.supportFragmentManager.findFragmentByTag("Configuration"))

        // An intent with no action but FLAG_ACTIVITY_NEW_TASK maps to SONY_INITIAL_APP, and
        // ACTION_MAIN maps to "startSignageApplication".
        val cases = mapOf(
            Intent(BootLaunchSource.BOOT_COMPLETED.action) to BootLaunchSource.BOOT_COMPLETED.action,
            Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) to BootLaunchSource.SONY_INITIAL_APP.action,
            Intent(Intent.ACTION_MAIN) to "startSignageApplication",
        )
        for ((intent, action) in cases) {
            val activity = launch(intent.setClass(app, MainActivity::class.java))
            assertEquals(action, startedServiceAction())
            // Each of these launch sources ends by finishing the activity.
            assertTrue(activity.isFinishing)
        }
    }
}
