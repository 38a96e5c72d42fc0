/*
 * Adapts an enum array for a Spinner and adds a header row at position 0. getCount adds one for
 * that row, getItem shifts positions down by one, and the drop-down list shows headerName at
 * position 0. Each data row shows the value of a SpinnerEnum, or the constant's name for any other
 * enum.
 */
package info.velnonor.device.service.activity.configuration

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import info.velnonor.device.service.R

internal class SpinnerAdapter<E : Enum<*>>(
    context: Context,
    data: Array<E>,
    private val headerName: String,
    private val layoutInflater: LayoutInflater
) : ArrayAdapter<E>(context, 0, data) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The convertView is reused when one is given. For position 0, getItem returns null, so
        // nothing is bound to the view.
        val view = convertView ?: layoutInflater.inflate(R.layout.spinner_item, parent, false)

        getItem(position)?.run { bindData(view!!, this) }

        return view!!
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return when (position) {
            0 -> {
                // The header row is inflated anew each time rather than reused.
                layoutInflater.inflate(R.layout.spinner_header, parent, false)!!.apply {
                    (this as? TextView)?.text = headerName
                    // Tapping the header closes the dropdown by sending a back key press
                    setOnClickListener {
                        parent.rootView.apply {
                            dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                            dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
                        }
                    }
                }
            }
            else -> {
                // Drop-down rows ignore convertView and always inflate a new item view.
                layoutInflater.inflate(R.layout.spinner_item, parent, false)!!.also {
                    getItem(position)?.run { bindData(it, this) }
                }
            }
        }
    }

    // Position 0 is the header row, so data items are shifted by one
    override fun getItem(position: Int): E? {
        return when (position) {
            0 -> null
            else -> super.getItem(position - 1)
        }
    }

    /**
     * For example, an enum with three constants gives a count of 4: one header plus three items.
     */
    override fun getCount(): Int = super.getCount() + 1

    private fun bindData(view: View, data: E) {
        view.findViewById<AppCompatTextView>(R.id.tv_spinner_item).text = when (data) {
            is SpinnerEnum -> data.value
            else -> data.name
        }
    }

    /**
     * Position 0 is disabled, so the header row can never be chosen as a selection.
     */
    override fun isEnabled(position: Int): Boolean = position != 0
}
