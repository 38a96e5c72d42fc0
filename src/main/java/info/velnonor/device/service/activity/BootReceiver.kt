/*
 * Opens MainActivity when the device finishes booting, unless bootLaunchGuard reports that a
 * launch was already requested. It logs which of the two branches was taken.
 */
package info.velnonor.device.service.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import info.velnonor.device.service.BootLaunchSource
import info.velnonor.device.service.bootLaunchGuard
import timber.log.Timber

/**
 * Broadcast receiver for boot completed.
 */
class BootReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED) {
            if (!bootLaunchGuard.hasRequestedLaunch) {
                Timber.i("Boot launch (BOOT_COMPLETED): opening DeviceService.")
                // The intent carries the BOOT_COMPLETED launch-source action so MainActivity can
                // tell this start apart from others. FLAG_ACTIVITY_NEW_TASK is required because a
                // receiver's context is not an activity.
                context.startActivity(
                    Intent(context, MainActivity::class.java)
                        .setAction(BootLaunchSource.BOOT_COMPLETED.action)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } else {
                Timber.i("Boot launch (BOOT_COMPLETED): skipped because Velnonor launch was already requested.")
            }
        }
    }
}
