/*
 * Adds shorthand to Preferences for batched edits, for typed reads that return null when a key is
 * absent, and for nullable writes where null removes the key. Each setOrRemove function compares
 * against the stored value, then opens one editor through apply() to put or remove.
 */
package info.velnonor.preferences

import info.velnonor.preferences.library.Preferences
import info.velnonor.preferences.library.PreferencesEditor

/**
 * Runs the block on a fresh editor, then finishes it with the editor's apply(). commit() below
 * differs only in finishing with commit().
 */
fun Preferences.apply(block: PreferencesEditor.() -> Unit) {
    edit().apply(block).apply()
}

fun Preferences.commit(block: PreferencesEditor.() -> Unit) {
    edit().apply(block).commit()
}

/**
 * contains() separates an absent key from a stored default. A stored 0 yields 0, while a missing
 * key yields null rather than the default.
 */
fun Preferences.getBooleanOrNull(key: String): Boolean? = if (contains(key)) getBoolean(key, false) else null
fun Preferences.getDoubleOrNull(key: String): Double? = if (contains(key)) getDouble(key, 0.0) else null
fun Preferences.getIntOrNull(key: String): Int? = if (contains(key)) getInt(key, 0) else null
fun Preferences.getLongOrNull(key: String): Long? = if (contains(key)) getLong(key, 0) else null

fun Preferences.setOrRemoveBoolean(key: String, value: Boolean?) {
    apply {
        // A matching stored value skips the write, and an absent key with a null value counts as a
        // match. A non-null value is put, and removal runs only if the value is null or the put
        // returns null. Example: stored 5 and value null leads to remove(key). The editor is still
        // applied after return@apply.
        if (getBooleanOrNull(key) == value || (value != null && putBoolean(key, value) != null)) {
            return@apply
        }

        remove(key)
    }
}

fun Preferences.setOrRemoveDouble(key: String, value: Double?) {
    apply {
        if (getDoubleOrNull(key) == value || (value != null && putDouble(key, value) != null)) {
            return@apply
        }

        remove(key)
    }
}

fun Preferences.setOrRemoveInt(key: String, value: Int?) {
    apply {
        if (getIntOrNull(key) == value || (value != null && putInt(key, value) != null)) {
            return@apply
        }

        remove(key)
    }
}

fun Preferences.setOrRemoveLong(key: String, value: Long?) {
    apply {
        if (getLongOrNull(key) == value || (value != null && putLong(key, value) != null)) {
            return@apply
        }

        remove(key)
    }
}

fun Preferences.setOrRemoveString(key: String, value: String?) {
    apply {
        if (getString(key, null) == value || (value != null && putString(key, value) != null)) {
            return@apply
        }

        remove(key)
    }
}

fun Preferences.setOrRemoveStringSet(key: String, value: Set<String>?) {
    apply {
        if (getStringSet(key, null) == value || (value != null && putStringSet(key, value) != null)) {
            return@apply
        }

        remove(key)
    }
}
