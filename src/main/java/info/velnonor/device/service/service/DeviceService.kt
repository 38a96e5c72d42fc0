/*
 * Keeps the HTTP server running for as long as the service lives, and starts the signage
 * application when asked. onCreate injects the fields before anything reads them and then starts
 * the server. onDestroy stops the server and cancels pending launches. onStartCommand treats
 * either the explicit start action or any BootLaunchSource action as a request to grant
 * permissions and launch the signage app in a coroutine.
 */
package info.velnonor.device.service.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.mivonia.utils.service.ServiceUtils
import info.velnonor.device.service.BootLaunchSource
import info.velnonor.device.service.DeviceServiceApplication
import info.velnonor.device.service.PreferenceUtils
import info.velnonor.device.service.SignageApplicationHandler
import info.velnonor.device.service.deviceowner.DevicePolicyManagerHolder
import info.velnonor.device.service.di.AppComponent
import info.velnonor.device.service.server.HttpServer
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class DeviceService : Service(), CoroutineScope {
    companion object {
        private const val NOTIFICATION_ID = "device_service_channel"
        const val START_APP_ACTION = "startSignageApplication"
    }

    @Inject
    lateinit var devicePolicyManagerHolder: DevicePolicyManagerHolder

    @Inject
    lateinit var preferenceUtils: PreferenceUtils

    @Inject
    lateinit var httpServer: HttpServer

    @Inject
    lateinit var signageApplicationHandler: SignageApplicationHandler

    private val appComponent: AppComponent
        get() = (this.application as DeviceServiceApplication).appComponent

    private val signageApplicationPackageName
        get() = preferenceUtils.signageApplicationPackageName

    override fun onCreate() {
        super.onCreate()
        // Injection must come first, because reading any lateinit field before this throws. That
        // includes the preference read behind the package-name getter.
        appComponent.inject(this)
        ServiceUtils.sendForegroundNotificationIfNeed(this, NOTIFICATION_ID)
        httpServer.start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // The source is null when the intent or its action is null or matches no entry.
        // START_APP_ACTION still passes the check, with a null source.
        val launchSource = BootLaunchSource.entries.firstOrNull { it.action == action }
        if ((action == START_APP_ACTION || launchSource != null) &&
            signageApplicationHandler.isSignageApplicationInstalled()
        ) {
            // Permissions are granted synchronously, before the coroutine starts, so they are
            // already in place when the launch runs.
            devicePolicyManagerHolder.grantPermissions(signageApplicationPackageName)
            // Runs on Dispatchers.Default under the service scope. SupervisorJob keeps one failed
            // launch from cancelling the others.
            launch {
                signageApplicationHandler.startSignageApplication(bootSource = launchSource)
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed. Such a restart
        // may deliver a null intent, which launches nothing.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        httpServer.stop()
        // Only the children are cancelled, so the SupervisorJob itself stays active.
        coroutineContext.cancelChildren()
        super.onDestroy()
    }

    override val coroutineContext: CoroutineContext = Dispatchers.Default + SupervisorJob()
}
