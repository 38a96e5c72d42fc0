/*
 * Context helpers: one closes system dialogs by broadcast on older API levels, and one checks
 * whether this app is installed as a system application.
 */
package info.velnonor.utils.extensions

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

fun Context.closeSystemDialogsIf(
    predicate: Boolean,
): Result<Unit> = runCatching {
    // The broadcast is sent only when predicate is true and the SDK is S or lower. Any exception,
    // such as a SecurityException, ends up in the Result instead of being thrown.
    if (predicate && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
        sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }
}

fun Context.isApplicationLocked() : Boolean {
    // Scans every installed application for this package's name. If no entry is found, the result
    // is false.
    val installedPackages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
    // The app counts as locked when it is installed as a system application.
    return installedPackages.find { it.packageName == packageName }?.run {
        (this.flags and ApplicationInfo.FLAG_SYSTEM) != 0
    } ?: false
}
