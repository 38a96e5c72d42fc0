/*
 * A base for view wrappers that resolve views, strings and context through rootView, which must be
 * assigned before any helper runs.
 */
package info.velnonor.wb_mvc

import android.content.Context
import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.StringRes

abstract class BaseViewMvc : ViewMvc {
    override lateinit var rootView: View

    fun <T : View> findViewById(@IdRes id: Int): T {
        return rootView.findViewById(id)
    }

    fun getString(@StringRes id: Int): String {
        return getContext().getString(id)
    }

    fun getContext(): Context {
        return rootView.context
    }

    /**
     * True gives VISIBLE and false gives GONE, not INVISIBLE, so a hidden view takes no layout
     * space.
     */
    fun getVisibleOrGone(predicate: Boolean): Int {
        if (predicate) {
            return View.VISIBLE
        }
        return View.GONE
    }
}
