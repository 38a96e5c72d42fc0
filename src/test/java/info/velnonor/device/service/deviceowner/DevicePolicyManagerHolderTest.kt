/*
 * Checks DevicePolicyManagerHolder, taken from a MainActivity that was only created, against
 * Robolectric's device policy, package manager and user manager. Setup makes the app device owner,
 * installs the player and saves a configuration before the activity is built. One test follows the
 * kiosk start. First, lockAndStartApplication allows the player and the home app in lock task,
 * clears user restrictions and starts the launch intent in lock task mode. Then
 * setUserRestrictions keeps only the home app and sets the restrictions. The other test checks
 * permission auto-grant and that the player becomes the persistent home activity.
 */
package info.velnonor.device.service.deviceowner

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.UserManager
import info.velnonor.device.service.TestDevice
import info.velnonor.device.service.TestDevice.PLAYER_PACKAGE
import info.velnonor.device.service.TestDevice.admin
import info.velnonor.device.service.TestDevice.app
import info.velnonor.device.service.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DevicePolicyManagerHolderTest {
    private val policy get() = TestDevice.devicePolicyManager
    private lateinit var holder: DevicePolicyManagerHolder

    @Before
    fun ownerWithPlayer() {
        TestDevice.makeOwner()
        TestDevice.installPlayer()
        TestDevice.saveConfiguration()
        holder = Robolectric.buildActivity(MainActivity::class.java).create().get().devicePolicyManagerHolder
    }

    @Test
    fun locksAndStartsThenRestricts() {
        // A launcher registered for MAIN with HOME and DEFAULT gives the holder a current home
        // package to keep in the lock task list.
        val home = ComponentName("com.example.home", "com.example.home.Home")
        shadowOf(app.packageManager).run {
            addActivityIfNotPresent(home)
            addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            })
        }
        val userManager = app.getSystemService(UserManager::class.java)
        // A restriction set beforehand must be cleared by lockAndStartApplication and then set
        // again by setUserRestrictions.
        policy.addUserRestriction(admin, UserManager.DISALLOW_ADD_USER)
        val launch = app.packageManager.getLaunchIntentForPackage(PLAYER_PACKAGE)!!

        holder.lockAndStartApplication(launch)
        // The order is checked: the player first, then the home package.
        assertEquals(listOf(PLAYER_PACKAGE, home.packageName), policy.getLockTaskPackages(admin).toList())
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_ADD_USER))
        // No system UI lock task features stay enabled.
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_NONE, policy.getLockTaskFeatures(admin))
        // The player is started for result with options whose lock task mode key is true.
        val started = shadowOf(app).nextStartedActivityForResult
        assertEquals(launch.component, started.intent.component)
        assertTrue(started.options.getBoolean("android:activity.lockTaskMode"))

        holder.setUserRestrictions()
        // After setUserRestrictions the player is off the lock task list and only the home package
        // remains.
        assertEquals(listOf(home.packageName), policy.getLockTaskPackages(admin).toList())
        for (restriction in listOf(UserManager.DISALLOW_ADD_USER, UserManager.DISALLOW_UNINSTALL_APPS, UserManager.DISALLOW_USB_FILE_TRANSFER)) {
            assertTrue(restriction, userManager.hasUserRestriction(restriction))
        }
    }

    @Test
    fun grantsPermissionsAndMakesThePlayerHome() {
        holder.grantPermissions(PLAYER_PACKAGE)
        assertEquals(DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT, policy.getPermissionPolicy(admin))
        // Each of these permissions must be in the granted state for the player package.
        for (permission in listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.QUERY_ALL_PACKAGES,
            Manifest.permission.WRITE_SETTINGS, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            assertEquals(permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                policy.getPermissionGrantState(admin, PLAYER_PACKAGE, permission))
        }

        holder.makeApplicationAsDefaultHomeApp(PLAYER_PACKAGE)
        val filters = mutableListOf<IntentFilter>()
        val activities = mutableListOf<ComponentName>()
        // Reads the persistent preferred activities set for the player package; exactly one is
        // expected, the player's launch activity under a MAIN and HOME filter.
        shadowOf(app.packageManager).getPersistentPreferredActivities(filters, activities, PLAYER_PACKAGE)
        assertEquals(app.packageManager.getLaunchIntentForPackage(PLAYER_PACKAGE)!!.component, activities.single())
        assertTrue(filters.single().run { hasAction(Intent.ACTION_MAIN) && hasCategory(Intent.CATEGORY_HOME) })
    }
}
