/*
 * Reports whether the app may draw overlay windows. From O_MR1 up, the system setting alone
 * decides. Below that, a false setting is checked again by adding and then removing a tiny overlay
 * view, and success counts as permission.
 */
package com.mivonia.utils.tools

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import timber.log.Timber

object PermissionsUtils {

    private val windowType: Int
        get() = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

    @JvmStatic
    fun addTestViewToCheckOverlayCapable(context: Context) {
        val view = View(context)
        // A zero-size view that takes neither focus nor touches is enough to probe, and it is
        // removed at once so nothing stays on screen.
        val windowManagerLayoutParams = WindowManager.LayoutParams(
            0, 0, windowType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSPARENT
        )

        @Suppress("DEPRECATION")
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.addView(view, windowManagerLayoutParams)
        windowManager.removeView(view)
    }

    @JvmStatic
    fun canDrawOverlays(context: Context): Boolean {
        var isAllowed = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            isAllowed = Settings.canDrawOverlays(context)
        } else if (Settings.canDrawOverlays(context)) {
            return true
        } else {
            // If addView throws because overlays are refused, any exception here yields false, and
            // the warning is logged only when a Timber tree is planted.
            return try {
                addTestViewToCheckOverlayCapable(context)
                true
            } catch (e: Exception) {
                if (Timber.treeCount > 0) {
                    Timber.w("Unable to add system alert window.")
                }
                false
            }
        }
        return isAllowed
    }

}
