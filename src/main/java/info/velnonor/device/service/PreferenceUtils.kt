/*
 * Stores the device service's settings in the injected Preferences store: a one-shot first-run
 * flag, the signage application's package name, server URL and version, and a boolean installation
 * flag. Each string has a single-key setter and a getter that turns a missing value into an empty
 * string. saveSignageConfiguration writes all three strings together. One instance is shared per
 * AppScope, so all callers read and write the same store.
 */
package info.velnonor.device.service

import info.velnonor.device.service.di.AppScope
import info.velnonor.preferences.PreferencesDataSource
import info.velnonor.preferences.commit
import info.velnonor.preferences.library.Preferences
import info.velnonor.preferences.setOrRemoveBoolean
import info.velnonor.preferences.setOrRemoveString
import info.velnonor.utils.extensions.empty
import javax.inject.Inject

@AppScope
class PreferenceUtils @Inject constructor(override val preferences: Preferences) : PreferencesDataSource {
    /**
     * Return true only for the first application entry.
     */
    val isFirstRun: Boolean
        get() {
            // Reading has a side effect. The first read ever returns true and stores false, so
            // every later read returns false, even a second read within the same run.
            val isFirstRun = preferences.getBoolean(KEY_FIRST_RUN, true)
            if (isFirstRun) {
                preferences.setOrRemoveBoolean(KEY_FIRST_RUN, false)
            }
            return isFirstRun
        }

    fun saveSignageApplicationPackageName(packageName: String) {
        preferences.setOrRemoveString(KEY_SIGNAGE_APPLICATION_PACKAGE_NAME, packageName)
    }

    /**
     * A key that was never written yields an empty string rather than null, so callers never need
     * a null check.
     */
    val signageApplicationPackageName: String
        get() = preferences.getString(KEY_SIGNAGE_APPLICATION_PACKAGE_NAME, null) ?: String.empty

    fun saveSignageServerUrl(serverUrl: String) {
        preferences.setOrRemoveString(KEY_SIGNAGE_SERVER_URL, serverUrl)
    }

    val signageServerUrl: String
        get() = preferences.getString(KEY_SIGNAGE_SERVER_URL, null) ?: String.empty

    fun saveSignageAppVersion(signageAppVersion: String) {
        preferences.setOrRemoveString(KEY_SIGNAGE_VERSION, signageAppVersion)
    }

    val signageAppVersion: String
        get() = preferences.getString(KEY_SIGNAGE_VERSION, null) ?: String.empty

    fun saveSignageConfiguration(packageName: String, serverUrl: String, version: String) {
        // Puts all three keys inside one commit block instead of making three separate
        // setOrRemoveString calls.
        preferences.commit {
            putString(KEY_SIGNAGE_APPLICATION_PACKAGE_NAME, packageName)
            putString(KEY_SIGNAGE_SERVER_URL, serverUrl)
            putString(KEY_SIGNAGE_VERSION, version)
        }
    }

    val isSonyInstallation: Boolean
        get() = preferences.getBoolean(KEY_IS_SONY_INSTALLATION, false)

    fun setIsSonyInstallation(value: Boolean?) {
        preferences.setOrRemoveBoolean(KEY_IS_SONY_INSTALLATION, value)
    }

    companion object {
        private const val KEY_FIRST_RUN = "firstRun"
        private const val KEY_SIGNAGE_APPLICATION_PACKAGE_NAME = "signageAppPackageName"
        private const val KEY_SIGNAGE_SERVER_URL = "signageServerUrl"
        private const val KEY_SIGNAGE_VERSION = "signageAppVersion"
        private const val KEY_IS_SONY_INSTALLATION = "isSonyInstallation"
    }
}
