package info.velnonor.device.service.permission

import android.content.Intent

/**
 * Interface used to propagate start settings call from unit to context that
 * can use startActivityForResult to start a given [intent].
 */
interface StartSettingsCallback {

    /**
     * Start settings for the given [intent] and return as [requestCode].
     *
     * Intent should resolve to a valid activity before calling this method!
     */
    fun startSettings(intent: Intent, requestCode: Int)
}
