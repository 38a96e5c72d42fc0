/*
 * Checks the three settings-screen handlers of MainActivity's settingsPermissionHandler. When its
 * permission is missing, each handler returns true and opens the Settings screen for this package.
 * When the permission is granted, it returns false and starts nothing. Setup adds an external
 * storage dir and a Settings activity that accepts the three actions with a package: URI, then
 * creates the activity. handleAll and actions are paired by position, so both lists must keep the
 * same order.
 */
package info.velnonor.device.service.permission

import android.Manifest
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Process
import android.provider.Settings
import info.velnonor.device.service.TestDevice.app
import info.velnonor.device.service.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class SettingsPermissionHandlerTest {
    /**
     * Same order as handleAll, since the first test zips the two lists.
     */
    private val actions = listOf(Settings.ACTION_MANAGE_WRITE_SETTINGS, Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
    private val activity = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * A getter, so the handler is read from the activity on each use rather than when the test
     * object is built.
     */
    private val handler get() = activity.get().settingsPermissionHandler
    private val handleAll get() = listOf(
        { handler.handleWriteSettings(Manifest.permission.WRITE_SETTINGS) },
        { handler.handleManageOverlayPermission() },
        { handler.handleManageExternalStorage(Manifest.permission.MANAGE_EXTERNAL_STORAGE) },
    )

    /** The device's Settings app, which opens these screens for a package: URI, and its storage. */
    @Before
    fun settingsApp() {
        ShadowEnvironment.addExternalDir("emulated")
        val settings = ComponentName("com.android.settings", "com.android.settings.Settings")
        shadowOf(app.packageManager).run {
            addActivityIfNotPresent(settings)
            // One filter covers all three actions, the DEFAULT category and the package scheme,
            // matching the intents the handlers send.
            addIntentFilterForActivity(settings, IntentFilter().apply {
                actions.forEach(::addAction)
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("package")
            })
        }
        activity.create()
    }

    /**
     * Sets write settings, all-files access and overlay drawing to the same state for this app's
     * uid; denied uses MODE_ERRORED.
     */
    private fun grant(granted: Boolean) {
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        for (op in listOf(AppOpsManager.OPSTR_WRITE_SETTINGS, AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE)) {
            appOps.setMode(op, Process.myUid(), app.packageName, if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
        }
        ShadowSettings.setCanDrawOverlays(granted)
    }

    @Test
    fun missingPermissionsOpenTheirSettingsScreen() {
        grant(false)
        // Each handler must return true, and the next activity started for result must carry its
        // action and this app's package: URI.
        for ((handle, action) in handleAll.zip(actions)) {
            assertTrue(action, handle())
            val started = shadowOf(activity.get()).nextStartedActivityForResult.intent
            assertEquals(action, started.action)
            assertEquals("package:${app.packageName}", started.dataString)
        }
    }

    @Test
    fun grantedPermissionsNeedNoScreen() {
        grant(true)
        for (handle in handleAll) assertFalse(handle())
        // Other permissions are not these handlers' part.
        assertFalse(handler.handleWriteSettings(Manifest.permission.READ_PHONE_STATE))
        // No call in this test may have started an activity.
        assertNull(shadowOf(activity.get()).nextStartedActivity)
    }
}
