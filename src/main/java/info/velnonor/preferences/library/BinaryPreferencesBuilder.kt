/*
 * Builds a named Preferences store on Android's SharedPreferences. Doubles are kept as the long
 * that holds their bits, since SharedPreferences has no double type. With inter-process support
 * the file is opened in multi-process mode, so another process's writes are read again.
 */
package info.velnonor.preferences.library

import android.content.Context
import android.content.SharedPreferences

class BinaryPreferencesBuilder(private val context: Context) {
    /**
     * Off unless supportInterProcess(true) is called, so build() opens the file in private mode by
     * default.
     */
    private var interProcess = false
    /**
     * File name used when name() is not called; builders given the same context and name share one
     * file.
     */
    private var name = "preferences"

    /**
     * Both setters return the builder, so calls chain, and only the last value set before build()
     * counts.
     */
    fun supportInterProcess(support: Boolean) = apply { interProcess = support }

    fun name(name: String) = apply { this.name = name }

    /**
     * MODE_MULTI_PROCESS is deprecated on Android, which the suppression covers.
     */
    @Suppress("DEPRECATION")
    fun build(): Preferences = SharedPreferencesStore(
        context.getSharedPreferences(name, if (interProcess) Context.MODE_MULTI_PROCESS else Context.MODE_PRIVATE)
    )

    private class SharedPreferencesStore(private val store: SharedPreferences) : Preferences {
        override fun edit(): PreferencesEditor = Editor(store.edit())

        override fun contains(key: String) = store.contains(key)

        override fun getBoolean(key: String, defValue: Boolean) = store.getBoolean(key, defValue)

        override fun getInt(key: String, defValue: Int) = store.getInt(key, defValue)

        override fun getLong(key: String, defValue: Long) = store.getLong(key, defValue)

        // An absent key gives defValue, which getLong alone could not; a present key is read as a
        // long and its bits turned back into a double, so a value written by putLong is read as
        // bits too.
        override fun getDouble(key: String, defValue: Double) =
            if (store.contains(key)) Double.fromBits(store.getLong(key, 0)) else defValue

        override fun getString(key: String, defValue: String?): String? = store.getString(key, defValue)

        override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? =
            store.getStringSet(key, defValues)
    }

    private class Editor(private val editor: SharedPreferences.Editor) : PreferencesEditor {
        override fun putBoolean(key: String, value: Boolean) = apply { editor.putBoolean(key, value) }

        override fun putInt(key: String, value: Int) = apply { editor.putInt(key, value) }

        override fun putLong(key: String, value: Long) = apply { editor.putLong(key, value) }

        /**
         * The raw bits are stored unchanged, NaN included, so getDouble gives back exactly the
         * double written.
         */
        override fun putDouble(key: String, value: Double) = apply { editor.putLong(key, value.toRawBits()) }

        override fun putString(key: String, value: String?) = apply { editor.putString(key, value) }

        override fun putStringSet(key: String, values: Set<String>?) = apply { editor.putStringSet(key, values) }

        override fun remove(key: String) = apply { editor.remove(key) }

        override fun clear() = apply { editor.clear() }

        /**
         * The puts above only record changes in the wrapped editor; nothing reaches the store
         * until apply or commit.
         */
        override fun apply() = editor.apply()

        override fun commit() = editor.commit()
    }
}
