/*
 * What the tests need of the device: this app as device owner, a player installed from the bundled
 * APK, the saved configuration, and the main looper turned while background work finishes.
 */
package info.velnonor.device.service

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import info.velnonor.device.service.deviceowner.WbAdminReceiver
import info.velnonor.preferences.PreferencesFactoryImpl
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object TestDevice {
    const val PLAYER_PACKAGE = "info.velnonor.client"

    val app: DeviceServiceApplication
        get() = RuntimeEnvironment.getApplication() as DeviceServiceApplication

    val devicePolicyManager: DevicePolicyManager
        get() = app.getSystemService(DevicePolicyManager::class.java)

    val admin: ComponentName
        get() = ComponentName(app, WbAdminReceiver::class.java)

    fun makeOwner() {
        shadowOf(devicePolicyManager).setDeviceOwner(admin)
    }

    /** The bundled player APK copied out of the assets. */
    fun playerApk(): File = File.createTempFile("player", ".apk").apply {
        deleteOnExit()
        app.assets.open(SignageApplicationHandler.BUILT_IN_SIGNAGE_APP_APK_NAME).use { input ->
            outputStream().use { input.copyTo(it) }
        }
    }

    fun installPlayer(): PackageInfo =
        app.packageManager.getPackageArchiveInfo(playerApk().path, PackageManager.GET_ACTIVITIES)!!
            .also { InstallerStandIn.install(it) }

    fun preferences() = PreferenceUtils(PreferencesFactoryImpl(app).createPreferences("DeviceService"))

    fun saveConfiguration(serverUrl: String = "http://127.0.0.1:1", version: String = "1.0.0") =
        preferences().saveSignageConfiguration(PLAYER_PACKAGE, serverUrl, version)

    /** Turns the main looper until the condition holds; fails after the timeout. */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
