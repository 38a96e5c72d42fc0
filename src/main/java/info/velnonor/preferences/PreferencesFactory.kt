package info.velnonor.preferences

import info.velnonor.preferences.library.Preferences

/**
 * Creates a named preferences store; implementations choose the backing storage.
 */
interface PreferencesFactory {
    /**
     * Creates a new [Preferences] instance
     */
    fun createPreferences(name: String): Preferences
}
