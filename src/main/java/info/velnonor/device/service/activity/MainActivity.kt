/*
 * Entry screen that checks on every resume that the app is the device owner, and finishes with a
 * long toast if it is not. As owner, it grants permissions to its own package and starts
 * DeviceService with an action derived from how the activity was launched. It then either finishes
 * or shows ConfigurationDialog. Settings screens requested through SettingsPermissionHandler open
 * through this activity's result launcher, so returning from them runs onResume and the whole
 * sequence again.
 */
package info.velnonor.device.service.activity

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.mivonia.utils.service.ServiceUtils
import info.velnonor.device.service.BootLaunchSource
import info.velnonor.device.service.DeviceServiceApplication
import info.velnonor.device.service.PreferenceUtils
import info.velnonor.device.service.R
import info.velnonor.device.service.SignageApplicationHandler
import info.velnonor.device.service.ToastMaker
import info.velnonor.device.service.activity.configuration.ConfigurationDialog
import info.velnonor.device.service.deviceowner.DevicePolicyManagerHolder
import info.velnonor.device.service.deviceowner.isOwnerApp
import info.velnonor.device.service.di.AppComponent
import info.velnonor.device.service.permission.SettingsPermissionHandler
import info.velnonor.device.service.permission.StartSettingsCallback
import info.velnonor.device.service.service.DeviceService
import javax.inject.Inject
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    private val appComponent: AppComponent
        get() = (application as DeviceServiceApplication).appComponent

    @Inject lateinit var devicePolicyManagerHolder: DevicePolicyManagerHolder
    @Inject lateinit var preferenceUtils: PreferenceUtils
    @Inject lateinit var settingsPermissionHandler: SettingsPermissionHandler
    @Inject lateinit var signageApplicationHandler: SignageApplicationHandler
    @Inject lateinit var toastMaker: ToastMaker

    /**
     * Registered as a field because result launchers must be registered before the activity is
     * started. The result code is read and then discarded.
     */
    private val startForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        result.resultCode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Fills the @Inject fields, which the callback below and onResume depend on, so it must
        // run before either.
        appComponent.inject(this)

        settingsPermissionHandler.startSettingsCallback = object : StartSettingsCallback {
            // The requestCode is ignored, and every settings intent goes through the single
            // launcher.
            override fun startSettings(intent: Intent, requestCode: Int) {
                startForResult.launch(intent)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (devicePolicyManagerHolder.devicePolicyManager.isOwnerApp()) {
            devicePolicyManagerHolder.grantPermissions(packageName)

            // Here manage activities only available with sony devices
            resumeSonyService()
        } else {
            lifecycleScope.launch {
                toastMaker.showLongToast(
                    "Application is not a device owner!\n" +
                            "Please set it up as a Device owner and restart the application."
                )
            }
            finish()
        }
    }

    private fun resumeSonyService() {
        // We want to show sony configuration screen
        val configure = this.intent.action == ACTION_CONFIGURE
                || !signageApplicationHandler.isSignageApplicationInstalled()
        // For example, a boot launch with the signage app installed maps to BOOT_COMPLETED's
        // action. A configure launch maps to null, so the service intent carries no action.
        val bootLaunchSource = when {
            configure -> null
            this.intent.action == BootLaunchSource.BOOT_COMPLETED.action -> BootLaunchSource.BOOT_COMPLETED.action
            // The infix and binds tighter than !=, so this matches an intent with no action whose
            // flags include FLAG_ACTIVITY_NEW_TASK.
            this.intent.action == null && this.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0 -> BootLaunchSource.SONY_INITIAL_APP.action
            else -> DeviceService.START_APP_ACTION
        }
        val serviceIntent = Intent(this, DeviceService::class.java)
            .setAction(bootLaunchSource)
        ServiceUtils.startService(this, serviceIntent)

        if (configure) {
            // The user wants to access the configuration GUI
            showSonyConfiguration()
        } else {
            // Close this screen
            finish()
        }
    }

    /**
     * Skips showing when state is already saved, since committing a dialog fragment then throws.
     * It also skips when a dialog with this tag already exists, which happens when onResume runs
     * again after returning from a settings screen.
     */
    private fun showSonyConfiguration() {
        // No duplicated fragment allowed.
        if (!supportFragmentManager.isStateSaved
            && supportFragmentManager.findFragmentByTag(CONFIGURATION_TAG) == null) {
            ConfigurationDialog()
                .show(supportFragmentManager, CONFIGURATION_TAG)
        }
    }

    companion object {
        /**
         * Any launch intent with this action forces the configuration path, even when the signage
         * app is installed.
         */
        const val ACTION_CONFIGURE = "info.velnonor.device.service.CONFIGURE"
        private const val CONFIGURATION_TAG = "Configuration"
    }
}
