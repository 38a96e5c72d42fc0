/*
 * Shows short or long Android toasts from any coroutine by switching to the main dispatcher, where
 * a Toast must be created and shown. Callers resume once show() returns, not when the toast
 * disappears.
 */
package info.velnonor.device.service

import android.content.Context
import android.widget.Toast
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ToastMaker @Inject constructor(
    private val context: Context,
) {
    suspend fun showShortToast(message: String) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    suspend fun showLongToast(message: String) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
}
