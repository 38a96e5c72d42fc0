/*
 * A key-value store read by type, with a default for an absent key. Writes go through the editor
 * that edit() opens.
 */
package info.velnonor.preferences.library

interface Preferences {
    fun edit(): PreferencesEditor

    fun contains(key: String): Boolean

    fun getBoolean(key: String, defValue: Boolean): Boolean

    fun getInt(key: String, defValue: Int): Int

    fun getLong(key: String, defValue: Long): Long

    fun getDouble(key: String, defValue: Double): Double

    fun getString(key: String, defValue: String?): String?

    fun getStringSet(key: String, defValues: Set<String>?): Set<String>?
}
