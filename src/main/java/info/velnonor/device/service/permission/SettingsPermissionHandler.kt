/*
 * Decides whether a permission needs a system settings screen and, if so, asks a registered
 * callback to open it. Each public handle method builds an Intent only when its permission is the
 * one it covers and is not yet granted. It then passes that Intent to handleSettingsIntent with a
 * fixed request code. The Boolean result tells the caller whether settings handling applied.
 * startSettingsCallback must be set before a handle call, or no screen opens.
 */
package info.velnonor.device.service.permission

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import javax.inject.Inject

import timber.log.Timber

/**
 * Requests required settings permissions for a given permission.
 *
 * When permission is requested, any required permissions are requested instead.
 *
 * Required permissions are those necessary for the given permission, which have been found to be
 * not granted.
 */
class SettingsPermissionHandler @Inject constructor(private val permissionInfoProvider: PermissionInfoProvider) {
    /**
     * The Context, package name and PackageManager come from the shared PermissionInfoProvider, so
     * its lazily cached values are reused.
     */
    private val context: Context
        get() = permissionInfoProvider.context
    private val packageName: String
        get() = permissionInfoProvider.packageName
    private val packageManager: PackageManager
        get() = permissionInfoProvider.packageManager

    /** Interface used to propagate start settings call. */
    var startSettingsCallback: StartSettingsCallback? = null

    /**
     * Check if [permission] needs the write settings screen, and handle it accordingly.
     *
     * @return true if a settings request was needed for [permission], false otherwise.
     */
    @Throws(AbortPermissionHandlingException::class)
    fun handleWriteSettings(permission: String): Boolean {
        val intent = getWriteSettingsIntentForPermissionOrNull(permission)
        return handleSettingsIntent(intent, "Write settings", WRITE_SETTINGS_PERMISSION_REQUEST)
    }


    /**
     * Checks if ["android.permission.SYSTEM_ALERT_WINDOW"] is enabled.
     */
    @Throws(AbortPermissionHandlingException::class)
    fun handleManageOverlayPermission(): Boolean {
        // Unlike the other handlers, this one takes no permission name, so the overlay check runs
        // for any caller.
        val intent = manageOverlayIntentForPermissionOrNull()
        return handleSettingsIntent(intent, "Manage overlay", MANAGE_OVERLAY_PERMISSION_REQUEST)
    }

    /**
     * Checks if ["android.permission.MANAGE_EXTERNAL_STORAGE"] is enabled.
     */
    @Throws(AbortPermissionHandlingException::class)
    fun handleManageExternalStorage(permission: String): Boolean {
        val intent = manageExternalStorageIntentForPermissionOrNull(permission)
        return handleSettingsIntent(
            intent,
            "Manage external storage",
            MANAGE_EXTERNAL_STORAGE_PERMISSION_REQUEST
        )
    }

    @Throws(AbortPermissionHandlingException::class)
    private fun handleSettingsIntent(intent: Intent?, permissionName: String, requestCode: Int): Boolean {
        // A null intent means the permission is not covered here or is already granted, so false
        // reports that no settings request was needed.
        if (intent == null) return false

        // When no activity resolves the intent, nothing is started but true is still returned, so
        // the caller sees the permission as handled through settings.
        if (cannotResolveActivity(intent, permissionName)) return true

        startSettings(intent, requestCode)
        return true
    }

    private fun startSettings(intent: Intent, requestCode: Int) {
        // With no callback set, the call is dropped while handleSettingsIntent still returns true.
        startSettingsCallback?.startSettings(intent, requestCode)
    }

    /**
     * Find a settings intent for [permissionToHandle] if it is the write settings permission
     * and it is not granted yet.
     *
     * @return Intent for permission if permission is the write settings permission and is not
     *         granted, null otherwise.
     */
    private fun getWriteSettingsIntentForPermissionOrNull(permissionToHandle: String): Intent? {
        // Example: for WRITE_SETTINGS when Settings.System.canWrite is false, an
        // ACTION_MANAGE_WRITE_SETTINGS intent is returned. Any other permission, or WRITE_SETTINGS
        // once granted, gives null.
        return if (permissionToHandle == Manifest.permission.WRITE_SETTINGS)
            if (!Settings.System.canWrite(context.applicationContext))
                getIntentForPermission(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            else
                null
        else null
    }

    private fun manageOverlayIntentForPermissionOrNull(): Intent? {
        return if (!Settings.canDrawOverlays(context)) {
            getIntentForPermission(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        } else {
            null
        }
    }

    private fun manageExternalStorageIntentForPermissionOrNull(permission: String): Intent? {
        // The all-files access screen exists only from Android 11 (API 30, R), so on older
        // versions null is returned and the handler reports false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (permission == Manifest.permission.MANAGE_EXTERNAL_STORAGE &&
                !Environment.isExternalStorageManager()) {
                getIntentForPermission(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            } else {
                null
            }
        } else {
            null
        }
    }

    /**
     * The package: URI points the settings screen at this app's own entry.
     */
    private fun getIntentForPermission(action: String) = Intent(
        action,
        Uri.parse("package:$packageName"),
    )

    private fun cannotResolveActivity(intent: Intent, permissionName: String): Boolean {
        // resolveActivity returns null when no installed activity handles the intent. The warning
        // is logged only when a Timber tree is planted.
        return (intent.resolveActivity(packageManager) == null)
            .also { isSettingsMissing ->
                if (isSettingsMissing && Timber.treeCount > 0) {
                    Timber.w("Cannot find application to resolve '$permissionName' permission request!")
                }
            }
    }

    companion object {
        /**
         * Distinct codes let whoever receives the settings result tell which screen returned.
         */
        const val WRITE_SETTINGS_PERMISSION_REQUEST = 0
        const val MANAGE_OVERLAY_PERMISSION_REQUEST = 1
        const val MANAGE_EXTERNAL_STORAGE_PERMISSION_REQUEST = 2
    }
}
