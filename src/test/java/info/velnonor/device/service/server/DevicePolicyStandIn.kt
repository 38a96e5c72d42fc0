/*
 * Test stand-in for the device's part of the DevicePolicyManager calls Robolectric leaves out:
 * reboot, setTime and setSystemSetting. As on a device, only the device owner may make them;
 * a reboot is recorded instead of done, the clock is not set while automatic time is on (false)
 * and is recorded otherwise, and a system setting is written to Settings.System.
 */
package info.velnonor.device.service.server

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.provider.Settings
import info.velnonor.device.service.TestDevice
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDevicePolicyManager

@Implements(DevicePolicyManager::class)
class DevicePolicyStandIn : ShadowDevicePolicyManager() {
    @Volatile var reboots = 0
    @Volatile var time: Long? = null

    private fun enforceOwner(admin: ComponentName) {
        if (!isDeviceOwnerApp(admin.packageName)) throw SecurityException("$admin does not own the device")
    }

    @Implementation
    fun reboot(admin: ComponentName) {
        enforceOwner(admin)
        reboots++
    }

    @Implementation
    fun setTime(admin: ComponentName, millis: Long): Boolean {
        enforceOwner(admin)
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        if (Settings.Global.getInt(resolver, Settings.Global.AUTO_TIME, 0) == 1) return false
        time = millis
        return true
    }

    @Implementation
    fun setSystemSetting(admin: ComponentName, setting: String, value: String) {
        enforceOwner(admin)
        Settings.System.putString(RuntimeEnvironment.getApplication().contentResolver, setting, value)
    }

    companion object {
        val device: DevicePolicyStandIn get() = Shadow.extract(TestDevice.devicePolicyManager)
    }
}
