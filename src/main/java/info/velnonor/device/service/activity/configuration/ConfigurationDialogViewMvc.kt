/*
 * Builds the configuration dialog's view from a layout, fills in the server URL field, and passes
 * accept, close and app-type choices on to the registered listeners. The accept button is a layout
 * holding a label and a progress bar. showProgress and hideProgress switch it between busy and
 * idle, and setAcceptButtonEnable changes only whether it can be tapped. At construction the
 * built-in-app switch, the Sony switch and the app-type title and spinner are all hidden.
 */
package info.velnonor.device.service.activity.configuration

import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat

import info.velnonor.device.service.R
import info.velnonor.wb_mvc.BaseObservableViewMvc
import info.velnonor.utils.extensions.empty

internal class ConfigurationDialogViewMvc(
    private val inflater: LayoutInflater,
    initialServerUrl: String
) : BaseObservableViewMvc<ConfigurationDialogViewMvc.Listener>(),
    AdapterView.OnItemSelectedListener {

    private val acceptBtnLayout: LinearLayoutCompat
    private val acceptBtnText: AppCompatTextView
    private val acceptBtnProgressBar: ProgressBar
    private val etServerUrl: EditText
    private val swInstallBuiltInApp: SwitchCompat
    private val swIsSony: SwitchCompat

    init {
        // The layout is inflated with a null parent and attachToRoot false, so the dialog that
        // shows this view is the one that attaches it.
        rootView = inflater.inflate(R.layout.dialog_configuration, null, false)

        etServerUrl = findViewById<EditText>(R.id.et_dc_input).apply {
            setText(initialServerUrl)
            // The cursor goes to the end of the filled-in URL, so the user can append to it or
            // edit it straight away.
            setSelection(text.length)
        }
        swInstallBuiltInApp = findViewById(R.id.sw_dc_install_built_in)
        swIsSony = findViewById(R.id.sw_dc_is_sony)

        acceptBtnLayout = findViewById(R.id.include_btn)
        acceptBtnText = findViewById(R.id.btn_progress_txt)
        acceptBtnProgressBar = findViewById(R.id.btn_progress_bar)
        acceptBtnText.text = "Accept"
        acceptBtnLayout.setOnClickListener {
            // The field is read when the button is clicked, so every listener gets the URL as it
            // stands at that moment, untrimmed.
            listeners.forEach { it.onAcceptButtonClicked(etServerUrl.text.toString()) }
        }

        findViewById<LinearLayoutCompat>(R.id.close_btn).setOnClickListener {
            listeners.forEach { it.onCloseButtonClicked() }
        }
        findViewById<AppCompatTextView>(R.id.close_btn_txt).text =
            "Close application"

        swInstallBuiltInApp.visibility = View.GONE
        // The Sony switch is checked and then hidden. isSonyInstallation returns true whatever
        // state the switch is in.
        swIsSony.isChecked = true
        swIsSony.visibility = View.GONE
        findViewById<View>(R.id.tv_dc_app_type_title).visibility = View.GONE
        findViewById<View>(R.id.sp_dc_app_type).visibility = View.GONE
    }

    val switchState: Boolean
        get() = swInstallBuiltInApp.isChecked

    fun showProgress() {
        // The button is disabled while busy, so a second tap cannot start another check.
        // hideProgress enables it again and restores the label.
        acceptBtnLayout.isEnabled = false
        acceptBtnText.text = "Checking server and downloading application…"
        acceptBtnProgressBar.visibility = View.VISIBLE
    }

    fun hideProgress() {
        acceptBtnLayout.isEnabled = true
        acceptBtnText.text = "Accept"
        acceptBtnProgressBar.visibility = View.GONE
    }

    fun setAcceptButtonEnable(enable: Boolean) {
        acceptBtnLayout.isEnabled = enable
    }

    private fun <E : Enum<E>> setUpSpinner(spinner: Spinner, data: Array<E>, headerName: String) {
        spinner.onItemSelectedListener = this
        spinner.adapter = SpinnerAdapter(
            context = getContext(),
            data = data,
            headerName = headerName,
            layoutInflater = inflater
        )
        // Position 0 is the adapter's header row, so selecting 1 picks the first enum constant.
        spinner.setSelection(1)
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (parent == null)
            return

        val selectedItem = parent.getItemAtPosition(position)
        // The header row yields a null item, which gives an empty name here and is then ignored
        // below.
        val selectedItemName = if (selectedItem is AppType) selectedItem.name else String.empty

        if (selectedItemName.isEmpty())
            return

        // Any exception thrown by valueOf or by a listener is caught here. If one listener throws,
        // the listeners after it are not notified.
        kotlin.runCatching {
            listeners.forEach { it.onAppTypeSelected(AppType.valueOf(selectedItemName)) }
        }
    }

    val isSonyInstallation: Boolean
        get() = true

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    interface Listener {
        fun onAcceptButtonClicked(serverUrl: String)
        fun onCloseButtonClicked()
        fun onAppTypeSelected(appType: AppType)
    }
}
