/*
 * Wraps the Context for permission code: it answers package and permission queries through the
 * PackageManager and loads string resources. The package name and the PackageManager are read from
 * the Context once, on first use, and SettingsPermissionHandler reuses them too.
 */
package info.velnonor.device.service.permission

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

import androidx.annotation.StringRes

import info.velnonor.log.Label

import javax.inject.Inject

import timber.log.Timber

/**
 * Provides information related to the app permissions.
 */
class PermissionInfoProvider @Inject constructor(
    val context: Context,
) {

    /**
     * Find permission protection level for a given [permission].
     */
    fun getProtectionLevelOrNull(permission: String): Int? = try {
        // Flags 0 request no extra data. An unknown permission name throws NameNotFoundException,
        // which yields null.
        packageManager.getPermissionInfo(permission, 0).protectionLevel
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * Get package info, with permissions and requested permissions included.
     * Return null if package name not found.
     */
    fun packageInfoOrNull(): PackageInfo? {
        try {
            return packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_PERMISSIONS
            )
        } catch (e: PackageManager.NameNotFoundException) {
            // Logs only when a Timber tree is planted, and the method returns null either way.
            if (Timber.treeCount > 0) {
                Timber.tag(Label.PERMISSIONS.toString()).e(e, "PackageName not found")
            }
        }

        return null
    }

    /** Get string resource with [res] identifier. */
    fun getString(@StringRes res: Int): String = context.getString(res)

    /** Get string resource with specified [res] identifier and format [permission]. */
    fun getString(@StringRes res: Int, permission: String): String = context.getString(res, permission)

    /**
     * Read on first access and cached for the life of this provider.
     */
    val packageName: String by lazy { context.packageName }

    val packageManager: PackageManager by lazy { context.packageManager }
}
