/*
 * Restarts DeviceService after this app's package is replaced, but only while the app is still the
 * device owner. A RuntimeException thrown while starting the service is caught so the receiver
 * does not crash, and it is logged when logging is set up.
 */
package info.velnonor.device.service.service

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.mivonia.utils.service.ServiceUtils
import info.velnonor.device.service.deviceowner.isOwnerApp
import timber.log.Timber

class PackageReplacedReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            val devicePolicyManager = context.getSystemService(DevicePolicyManager::class.java)
            // A null DevicePolicyManager counts as not owner.
            val isOwnerApp = devicePolicyManager?.isOwnerApp() == true
            if (isOwnerApp) {
                try {
                    ServiceUtils.startService(context, Intent(context, DeviceService::class.java))
                    // Both log calls are made only when at least one Timber tree is planted.
                    if (Timber.treeCount > 0) {
                        Timber.i("DeviceService restart requested after package replacement.")
                    }
                } catch (e: RuntimeException) {
                    if (Timber.treeCount > 0) {
                        Timber.e(e, "Unable to restart DeviceService after package replacement.")
                    }
                }
            }
        }
    }
}
