/*
 * Data sources expose one preferences store; clear() empties it and backup() does nothing by
 * default.
 */
package info.velnonor.preferences

import info.velnonor.preferences.library.Preferences

interface PreferencesDataSource {
    fun backup() {
    }

    val preferences: Preferences

    fun clear() {
        preferences.edit().clear().apply()
    }
}
