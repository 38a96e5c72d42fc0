/*
 * View helpers for toggling interaction and for showing or hiding a TextView depending on its
 * data.
 */
package info.velnonor.utils.extensions

import android.view.View
import android.widget.TextView

fun <T : View> T.setEnabledState(enabled: Boolean) = apply {
    isEnabled = enabled
    isClickable = enabled
}

/**
 * A null text hides the view with GONE. Any non-null text, even an empty one, is set and made
 * visible.
 */
fun TextView.setVisibilityByData(text: String?) {
    text
        ?.also { setText(it) }
        ?.also { visibility = View.VISIBLE }
        ?: run { visibility = View.GONE }
}
