/*
 * Test stand-in for Android's installer, a host part that Robolectric leaves out: the APK written
 * into a session is parsed and, on commit, installed into the shadow PackageManager with its
 * launcher activity, and the result goes to the session's status receiver with the extras the
 * system fills in. Setting refusal makes commits fail with that message instead.
 */
package info.velnonor.device.service

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(PackageInstaller.Session::class)
class InstallerStandIn : ShadowPackageInstaller.ShadowSession() {
    private val apk: File = File.createTempFile("session", ".apk").apply { deleteOnExit() }

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = FileOutputStream(apk)

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        val context = RuntimeEnvironment.getApplication()
        val info = context.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_ACTIVITIES)
        val message = refusal ?: if (info == null) "Unable to parse the APK." else null
        if (message == null) install(info!!)
        val result = Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, if (message == null) PackageInstaller.STATUS_SUCCESS else PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, info?.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
        statusReceiver.sendIntent(context, 0, result, null, null)
    }

    companion object {
        @JvmStatic
        var refusal: String? = null

        /** Installs a parsed APK as the system would, its first activity as the launcher. */
        @JvmStatic
        fun install(info: PackageInfo) {
            val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            val launcher = info.activities?.firstOrNull()
            // Activities are added one by one below, so that their intent filters can be.
            info.activities = null
            packageManager.installPackage(info)
            launcher?.let { activity ->
                packageManager.addOrUpdateActivity(activity)
                packageManager.addIntentFilterForActivity(
                    ComponentName(info.packageName, activity.name),
                    IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
                )
            }
        }
    }
}
