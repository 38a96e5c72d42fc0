/*
 * Collects changes to a Preferences store; apply() saves them in the background and commit()
 * saves them at once and tells whether that worked.
 */
package info.velnonor.preferences.library

interface PreferencesEditor {
    fun putBoolean(key: String, value: Boolean): PreferencesEditor

    fun putInt(key: String, value: Int): PreferencesEditor

    fun putLong(key: String, value: Long): PreferencesEditor

    fun putDouble(key: String, value: Double): PreferencesEditor

    fun putString(key: String, value: String?): PreferencesEditor

    fun putStringSet(key: String, values: Set<String>?): PreferencesEditor

    fun remove(key: String): PreferencesEditor

    fun clear(): PreferencesEditor

    fun apply()

    fun commit(): Boolean
}
