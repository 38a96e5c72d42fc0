/*
 * Shows a non-cancelable dialog that collects a signage server URL, checks it, and then gets and
 * installs the player app. A click on accept shows progress and runs URL validation. On success
 * the dialog fetches the app data from that server, then downloads and installs the app, then
 * dismisses itself and finishes the host activity. Each use case runs in lifecycleScope and
 * reports back through a fold of failure and success, and every failure hides progress and shows a
 * toast. The built-in install path saves the configuration and starts the signage application
 * instead.
 */
package info.velnonor.device.service.activity.configuration

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import info.velnonor.device.service.DeviceServiceApplication
import info.velnonor.device.service.PreferenceUtils
import info.velnonor.device.service.R
import info.velnonor.device.service.SignageApplicationHandler
import info.velnonor.device.service.ToastMaker
import info.velnonor.device.service.activity.MainActivity
import info.velnonor.device.service.api.appdata.SignageAppData
import info.velnonor.device.service.api.usecase.DownloadAndInstallAppUseCase
import info.velnonor.device.service.api.usecase.DownloadAppUseCaseParams
import info.velnonor.device.service.api.usecase.FetchSignageAppData
import info.velnonor.device.service.api.usecase.InstallBuiltInAppUseCase
import info.velnonor.device.service.api.usecase.ValidateServerUrlUseCase
import info.velnonor.device.service.di.AppComponent
import info.velnonor.functional.Failure
import kotlinx.coroutines.launch
import android.content.pm.PackageInfo
import javax.inject.Inject
import kotlin.math.min
import kotlin.math.roundToInt
import timber.log.Timber

class ConfigurationDialog : DialogFragment(), ConfigurationDialogViewMvc.Listener {

    private lateinit var viewMvc: ConfigurationDialogViewMvc

    private var selectedAppType: AppType = AppType.VELNONOR

    @Inject
    lateinit var installBuiltInAppUseCase: InstallBuiltInAppUseCase

    @Inject
    lateinit var fetchSignageAppData: FetchSignageAppData

    @Inject
    lateinit var validateServerUrlUseCase: ValidateServerUrlUseCase

    @Inject
    lateinit var downloadAndInstallAppUseCase: DownloadAndInstallAppUseCase

    @Inject
    lateinit var signageApplicationHandler: SignageApplicationHandler

    @Inject
    lateinit var preferenceUtils: PreferenceUtils

    @Inject
    lateinit var toastMaker: ToastMaker

    companion object {
        private const val WB_LITE_DOWNLOAD_LOCATION =
            "https://downloads.vendor.example/player/Player.apk"
    }

    /**
     * The cast requires the host to be MainActivity whose application is a
     * DeviceServiceApplication; any other host throws a ClassCastException here.
     */
    private fun getAppComponent(): AppComponent {
        return (activity as MainActivity)
            .let { mainActivity -> mainActivity.application as DeviceServiceApplication }
            .appComponent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must happen here, because onCreateDialog runs after onCreate and already reads
        // preferenceUtils.
        getAppComponent().inject(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no saved URL, the field is prefilled with the scheme so the user only types the
        // host.
        val serverUrl = preferenceUtils.signageServerUrl.ifBlank { "https://" }
        viewMvc = ConfigurationDialogViewMvc(layoutInflater, serverUrl)

        // Back presses and outside touches do not dismiss the dialog, so it only ends through the
        // close, install or fetch paths.
        isCancelable = false

        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(viewMvc.rootView)

        // If the dialog has no window, sizing is skipped and the default layout applies.
        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            // Screen width minus the horizontal margins, capped at the preferred width.
            val metrics = resources.displayMetrics
            // Example: 400 dp at density 2.0 gives 800 px, and minus two 24 px margins gives 752
            // px. coerceAtLeast(1) keeps the width positive when the margins exceed the screen.
            val widthPx = resources.configuration.screenWidthDp
                .times(metrics.density).roundToInt()
                .minus(
                    resources.getDimensionPixelSize(R.dimen.configuration_dialog_horizontal_margin) * 2
                )
                .coerceAtLeast(1)
            val maxDialogWidth = resources.getDimensionPixelSize(
                R.dimen.configuration_dialog_preferred_width
            )
            // Continuing the example, with a 600 px preferred width the dialog is 600 px wide, and
            // on narrow screens the margin-based width wins.
            setLayout(min(widthPx, maxDialogWidth), WRAP_CONTENT)
            // The window resizes when the keyboard opens, so the input area can stay visible above
            // it.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Clicks reach this fragment only between onStart and onStop, so no callback arrives while
        // it is stopped.
        viewMvc.registerListener(this)
    }

    override fun onStop() {
        viewMvc.unregisterListener(this)
        super.onStop()
    }

    override fun onAcceptButtonClicked(serverUrl: String) {
        viewMvc.showProgress()

        // The left branch of fold handles a Failure and the right branch handles success. The
        // entered URL, not a returned value, is passed on.
        validateServerUrlUseCase.execute(serverUrl, lifecycleScope) { result ->
            result.fold(
                ::onValidateServerUrlError,
                { onValidateServerUrlSuccess(serverUrl) }
            )
        }
    }

    override fun onCloseButtonClicked() {
        // When the fragment is detached, activity is null and the failure is only logged, and only
        // if a Timber tree is planted.
        activity?.finish()
            ?: if (Timber.treeCount > 0) Timber.e("Unable to close application!") else Unit
    }

    override fun onAppTypeSelected(appType: AppType) {
        selectedAppType = appType
    }

    private fun showInstallError(failure: Failure) {
        // A BaseFailure carries its own message, and any failure type not matched here falls back
        // to the generic message.
        val errorMessage = when (failure) {
            is Failure.BaseFailure -> {
                failure.message
            }

            Failure.FileDownloadError ->
                "Unable to download the player APK."

            Failure.InstallError ->
                "Unable to install the player APK."

            else ->
                "Unable to obtain the player APK. Check the server URL and the DeviceService log."
        }

        // Timber.treeCount is checked first, so the message is built and logged only when a tree
        // is planted.
        if (Timber.treeCount > 0) {
            Timber.e(errorMessage + " " + failure)
        }

        viewMvc.hideProgress()

        // The toast is launched in lifecycleScope, so it is bound to this fragment's lifecycle.
        lifecycleScope.launch {
            toastMaker.showLongToast(errorMessage)
        }
    }

    private fun onValidateServerUrlError(failure: Failure) {
        val errorMessage = when (failure) {
            Failure.EmptyServerUrl -> "Server url cannot be empty!"
            Failure.InvalidServerUrl -> "Server url is not a valid server!"
            else -> "Unknown server url error!"
        }

        if (Timber.treeCount > 0) {
            Timber.e(errorMessage + " " + failure)
        }

        lifecycleScope.launch {
            toastMaker.showShortToast(errorMessage)
        }

        viewMvc.hideProgress()
    }

    private fun onValidateServerUrlSuccess(serverUrl: String) {
        installVelnonorApplication(serverUrl)
    }

    private fun onInstallBuiltInAppSuccess(serverUrl: String, installed: PackageInfo) {
        if (Timber.treeCount > 0) {
            Timber.i("Built-in player successfully installed.")
        }

        val packageName = installed.packageName
        // A null versionName is stored as an empty string.
        val packageVersion = installed.versionName.orEmpty()

        // The configuration is saved before the signage application starts, so the start runs with
        // the new package and URL already stored.
        preferenceUtils.saveSignageConfiguration(
            packageName,
            serverUrl,
            packageVersion
        )

        lifecycleScope.launch {
            signageApplicationHandler.startSignageApplication()
        }

        viewMvc.hideProgress()
        // dismissAllowingStateLoss is used because this runs from an async callback that may
        // arrive after state is saved, when a plain dismiss would throw.
        dismissAllowingStateLoss()
    }

    private fun onFetchSuccess(serverUrl: String, signageAppData: SignageAppData) {
        // The fetched app URL, package name and version are carried into the download with the
        // validated server URL.
        installDownloadedApplication(
            DownloadAppUseCaseParams(
                serverUrl,
                signageAppData.signageAppUrl,
                signageAppData.signageAppPackageName,
                signageAppData.signageAppVersion
            )
        )
    }

    private fun installDownloadedApplication(params: DownloadAppUseCaseParams) {
        downloadAndInstallAppUseCase.execute(params, lifecycleScope) { result ->
            result.fold(
                ::showInstallError,
                {
                    // On success, progress is not hidden because the dialog is dismissed and the
                    // host activity finishes.
                    dismissAllowingStateLoss()
                    activity?.finish()
                }
            )
        }
    }

    private fun fetchVelnonorApplication(serverUrl: String) {
        fetchSignageAppData.execute(serverUrl, lifecycleScope) { result ->
            result.fold(
                ::showInstallError,
                { signageAppData -> onFetchSuccess(serverUrl, signageAppData) }
            )
        }
    }

    // Installs the built-in player when the switch is on, otherwise fetches the player from the server.
    private fun installVelnonorApplication(serverUrl: String) {
        if (viewMvc.switchState) {
            installBuiltInAppUseCase.execute(serverUrl, lifecycleScope) { result ->
                result.fold(
                    ::showInstallError,
                    { installed -> onInstallBuiltInAppSuccess(serverUrl, installed) }
                )
            }
            // Returning here keeps the server fetch from also running after the built-in install
            // has started.
            return
        }
        fetchVelnonorApplication(serverUrl)
    }
}
