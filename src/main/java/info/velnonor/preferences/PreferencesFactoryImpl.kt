/*
 * Builds binary-backed preferences stores by name from the application context, with inter-process
 * support enabled.
 */
package info.velnonor.preferences

import android.content.Context
import info.velnonor.preferences.library.BinaryPreferencesBuilder
import info.velnonor.preferences.library.Preferences

/**
 * Each call builds a new store; nothing is cached here.
 */
class PreferencesFactoryImpl(private val context: Context) : PreferencesFactory {
    /**
     * @see [Preferences]
     */
    override fun createPreferences(name: String): Preferences = BinaryPreferencesBuilder(context.applicationContext)
        .supportInterProcess(true)
        .name(name)
        .build()
}
