/*
 * A view wrapper: the root of the views it manages.
 */
package info.velnonor.wb_mvc

import android.view.View

interface ViewMvc {
    var rootView: View
}
