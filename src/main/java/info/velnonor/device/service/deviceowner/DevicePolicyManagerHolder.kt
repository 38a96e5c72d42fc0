/*
 * Wraps DevicePolicyManager to switch the device between a kiosk state and a restricted managed
 * state. lockAndStartApplication clears the shared restriction list, allow-lists every other
 * launcher and home package for lock task, and starts the given intent in lock task mode.
 * setUserRestrictions reverses this by removing the stored signage package from the lock task list
 * and adding the restrictions back. The remaining methods make a package the persistent home
 * activity and grant it a fixed set of permissions. Every call uses adminComponent, so the policy
 * methods throw SecurityException unless that receiver is an active admin and, for lock task, the
 * device owner.
 */
package info.velnonor.device.service.deviceowner

import android.Manifest
import android.app.ActivityOptions
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.UserManager
import info.velnonor.device.service.PreferenceUtils
import info.velnonor.device.service.di.AppScope
import javax.inject.Inject
import timber.log.Timber

@AppScope
class DevicePolicyManagerHolder @Inject constructor(
  private val context: Context,
  private val preferenceUtils: PreferenceUtils
) {
  /**
   * This is read from the context on every access rather than cached.
   */
  private val packageManager: PackageManager
    get() = context.packageManager

  /**
   * The list is rebuilt on each access. Locking clears exactly these restrictions and
   * setUserRestrictions adds them back, so both methods must keep using this one list to stay
   * symmetric.
   */
  private val restrictionList: List<String>
    get() = listOf(
      UserManager.DISALLOW_ADJUST_VOLUME,
      UserManager.DISALLOW_ADD_USER,
      UserManager.DISALLOW_REMOVE_USER,
      UserManager.DISALLOW_USER_SWITCH,
      UserManager.DISALLOW_ADD_WIFI_CONFIG,
      UserManager.DISALLOW_AIRPLANE_MODE,
      UserManager.DISALLOW_APPS_CONTROL,
      UserManager.DISALLOW_BLUETOOTH,
      UserManager.DISALLOW_CHANGE_WIFI_STATE,
      UserManager.DISALLOW_CONFIG_BLUETOOTH,
      UserManager.DISALLOW_CONFIG_CREDENTIALS,
      UserManager.DISALLOW_CONFIG_LOCALE,
      UserManager.DISALLOW_CONFIG_LOCATION,
      UserManager.DISALLOW_CONFIG_WIFI,
      UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA,
      UserManager.DISALLOW_UNINSTALL_APPS,
      UserManager.DISALLOW_USB_FILE_TRANSFER
    )

  val devicePolicyManager: DevicePolicyManager by lazy {
    context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
  }

  /**
   * This names the admin receiver class inside this app's own package, and it must match the
   * receiver that holds admin rights for any policy call below to succeed.
   */
  val adminComponent: ComponentName by lazy {
    ComponentName(
      context.packageName,
      "${context.packageName}.deviceowner.WbAdminReceiver"
    )
  }

  fun lockAndStartApplication(launchIntent: Intent) {
    // Logs only when a Timber tree is planted.
    if (Timber.treeCount > 0) {
      Timber.d("Locking and starting signage application")
    }

    val mainIntent = Intent(Intent.ACTION_MAIN, null)
    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
    val homeIntent = Intent(Intent.ACTION_MAIN, null)
    homeIntent.addCategory(Intent.CATEGORY_HOME)
    // The query includes disabled components, so packages whose launcher activity is currently
    // disabled still receive lock task access; this app's own package is filtered out.
    val launcherApps: List<ResolveInfo> = packageManager.queryIntentActivities(
      mainIntent,
      PackageManager.MATCH_ALL or PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS or PackageManager.MATCH_DISABLED_COMPONENTS
    ).filter { appFilter(it.activityInfo.packageName) }
    val homeApps = packageManager.queryIntentActivities(
      homeIntent,
      PackageManager.MATCH_ALL or PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS or PackageManager.MATCH_DISABLED_COMPONENTS
    ).filter { appFilter(it.activityInfo.packageName) }
    // Launcher and home results can name the same package, and one package can expose several
    // activities, so the loop below removes duplicates while keeping first-seen order; for
    // example, [a, b, a] becomes [a, b].
    val filtered = launcherApps + homeApps

    val packages = ArrayList<String>()
    for (resolveInfo in filtered) {
      val pkgName = resolveInfo.activityInfo.packageName
      if (!packages.contains(pkgName)) {
        packages.add(pkgName)
      }
    }

    // Each clear is wrapped separately, so one rejected restriction does not stop the others from
    // being lifted.
    for (restriction in restrictionList) {
      runCatching {
        devicePolicyManager.clearUserRestriction(adminComponent, restriction)
      }
    }
    // This replaces the whole allow-list, so any package allowed earlier but not found by the
    // queries above loses lock task access.
    devicePolicyManager.setLockTaskPackages(
      adminComponent,
      packages.toTypedArray()
    )

    // Lock task features exist only from API 28, and NONE turns off all optional system UI while
    // lock task is active.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      devicePolicyManager.setLockTaskFeatures(adminComponent, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
    }
    val options = ActivityOptions.makeBasic()
    // On API 28 and later the activity starts directly in lock task mode; on older versions the
    // options carry no lock task flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      options.setLockTaskEnabled(true)
    }
    context.startActivity(launchIntent, options.toBundle())
  }

  fun setUserRestrictions() {
    if (Timber.treeCount > 0) {
      Timber.d("Unlocking application and setting restrictions")
    }

    // The current allow-list is the starting point, so other packages keep lock task access, and
    // only the stored signage package is removed; remove does nothing if that package is absent.
    val prevPackages = devicePolicyManager.getLockTaskPackages(adminComponent)
    val newPackages = prevPackages.toMutableList()
    newPackages.remove(
      preferenceUtils.signageApplicationPackageName)
    devicePolicyManager.setLockTaskPackages(
      adminComponent,
      newPackages.toTypedArray()
    )
    // The restrictions are added after the lock task list changes, and each add is isolated, so a
    // rejected restriction is skipped.
    for (restriction in restrictionList) {
      runCatching {
        devicePolicyManager.addUserRestriction(adminComponent, restriction)
      }
    }
  }

  /**
   * Registers the package's launch activity as the persistent handler for MAIN with the HOME and
   * DEFAULT categories, so the home action opens that activity. This throws NullPointerException
   * if the package has no launch intent or that intent has no component.
   */
  fun makeApplicationAsDefaultHomeApp(packageName: String) {
    if (Timber.treeCount > 0) {
      Timber.d("Setting application as the default home application.")
    }
    val intentFilter = IntentFilter(Intent.ACTION_MAIN)
    intentFilter.addCategory(Intent.CATEGORY_HOME)
    intentFilter.addCategory(Intent.CATEGORY_DEFAULT)
    devicePolicyManager.addPersistentPreferredActivity(
      adminComponent,
      intentFilter,
      context.packageManager.getLaunchIntentForPackage(packageName)!!.component!!
    )
  }

  /**
   * The auto-grant policy applies device-wide, not only to packageName; each listed permission is
   * then granted to packageName explicitly.
   */
  fun grantPermissions(packageName: String) {
    devicePolicyManager.setPermissionPolicy(adminComponent, DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT)
    devicePolicyManager.setPermissionGrantState(adminComponent, packageName, Manifest.permission.PACKAGE_USAGE_STATS, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
    devicePolicyManager.setPermissionGrantState(adminComponent, packageName, Manifest.permission.GET_TASKS, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
    devicePolicyManager.setPermissionGrantState(adminComponent, packageName, Manifest.permission.ACCESS_NETWORK_STATE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
    devicePolicyManager.setPermissionGrantState(adminComponent, packageName, Manifest.permission.ACCESS_WIFI_STATE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
    devicePolicyManager.setPermissionGrantState(adminComponent, packageName, Manifest.permission.CHANGE_WIFI_STATE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
    devicePolicyManager.setPermissionGrantState(adminComponent, packageName, Manifest.permission.INTERNET, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
    devicePolicyManager.setPermissionGrantState(adminComponent, packageName, Manifest.permission.KILL_BACKGROUND_PROCESSES, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
    devicePolicyManager.setPermissionGrantState(adminComponent, packageName, Manifest.permission.READ_EXTERNAL_STORAGE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
    devicePolicyManager.setPermissionGrantState(adminComponent, packageName, Manifest.permission.READ_PHONE_STATE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
    devicePolicyManager.setPermissionGrantState(adminComponent, packageName, Manifest.permission.RECEIVE_BOOT_COMPLETED, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
    devicePolicyManager.setPermissionGrantState(adminComponent, packageName, Manifest.permission.REQUEST_DELETE_PACKAGES, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
    devicePolicyManager.setPermissionGrantState(adminComponent, packageName, Manifest.permission.REQUEST_INSTALL_PACKAGES, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
    devicePolicyManager.setPermissionGrantState(adminComponent, packageName, Manifest.permission.WAKE_LOCK, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
    devicePolicyManager.setPermissionGrantState(adminComponent, packageName, Manifest.permission.WRITE_EXTERNAL_STORAGE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
    // QUERY_ALL_PACKAGES and, further down, MANAGE_EXTERNAL_STORAGE are granted only on API 30 and
    // above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      devicePolicyManager.setPermissionGrantState(adminComponent, packageName, Manifest.permission.QUERY_ALL_PACKAGES, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
    }
    devicePolicyManager.setPermissionGrantState(adminComponent, packageName, Manifest.permission.WRITE_SETTINGS, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
    devicePolicyManager.setPermissionGrantState(adminComponent, packageName, Manifest.permission.SYSTEM_ALERT_WINDOW, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      devicePolicyManager.setPermissionGrantState(adminComponent, packageName, Manifest.permission.MANAGE_EXTERNAL_STORAGE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
    }
  }

  // Filter only application that are not the current.
  private fun appFilter(packageName: String): Boolean {
    // Returns true for every package except this app's own, and a package is kept if the
    // comparison throws.
    return runCatching {
      packageName != context.packageName
    }.getOrDefault(true)
  }
}
