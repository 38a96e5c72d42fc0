/*
 * Places an invisible zero-size window over other apps so that every screen touch restarts a
 * TimeoutWatcher. When the countdown expires, the stored callback runs and then the overlay and
 * watcher are torn down, so each addOverlay arms a single timeout.
 */
package info.velnonor.device.service.useractivity

import android.content.Context
import android.graphics.PixelFormat
import android.view.View
import android.view.WindowManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This uses the Windows manager to hover over the screen and detect when the user touches the screen.
 * When the user taps the screen, it calls [TimeoutWatcher.refresh] to restart the counter.
 * After the counter timeout, calls the given [onTimeout].
 */
class UserInactivityMonitor(
    private val context: Context,
    private val timeoutWatcher: TimeoutWatcher
) : TimeoutWatcher.Observer {

    private var onTimeout: (suspend () -> Unit)? = null

    private var overlay: View? = null

    override suspend fun onFinishTimeout() {
        // Without a stored callback the expiry is ignored and the overlay stays; otherwise the
        // overlay is removed only after the callback returns, on the main thread that added it.
        val onTimeout = onTimeout ?: return
        onTimeout()
        withContext(Dispatchers.Main.immediate) { removeOverlay(context) }
    }

    suspend fun addOverlay(
        timeout: Long = SimpleTimeoutWatcher.DEFAULT_TIMEOUT,
        onTimeout: suspend () -> Unit,
    ) {
        // Window and view calls run on the main thread; immediate skips a re-dispatch when the
        // caller is already on it.
        withContext(Dispatchers.Main.immediate) {
            if (overlay != null) return@withContext // avoid creating more than one

            this@UserInactivityMonitor.onTimeout = onTimeout

            timeoutWatcher.timeout = timeout
            // The observer is registered before start because SimpleTimeoutWatcher.start does
            // nothing while it has no observers.
            timeoutWatcher.addObserver(this@UserInactivityMonitor)

            val wm = windowManager(context) ?: return@withContext

            val params = overlayLayoutParams()

            val view = View(context).apply {
                setOnTouchListener { _, _ ->
                    timeoutWatcher.refresh()
                    // Returning false leaves the touch unconsumed, and with the outside-touch flag
                    // set, touches anywhere arrive here, so each one resets the countdown.
                    false
                }
            }
            overlay = view

            wm.addView(view, params)
            timeoutWatcher.start()
        }
    }

    private fun removeOverlay(
        context: Context,
    ) {
        val overlay = this.overlay ?: return

        windowManager(context)?.removeView(overlay)
        this.overlay = null


        timeoutWatcher.removeObserver(this@UserInactivityMonitor)

        timeoutWatcher.stop()
    }

    /**
     * A width and height of 0 at position 0,0 keep the window invisible; NOT_TOUCH_MODAL passes
     * touches to the apps below, while WATCH_OUTSIDE_TOUCH still reports them.
     */
    @Suppress("DEPRECATION")
    private fun overlayLayoutParams() =
        WindowManager.LayoutParams(
            0, 0, 0, 0,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT,
        )

    private fun windowManager(
        context: Context
    ) = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
}
