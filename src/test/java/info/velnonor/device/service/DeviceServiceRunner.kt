/*
 * The start: runs the app in Robolectric, its host, doing the host's part only. It makes this app
 * the device owner (as a provisioned device is), launches MainActivity as the launcher does,
 * creates and starts the services the app asks for, stands in for the device's reboot, clock and
 * system settings (DevicePolicyStandIn), and keeps the main looper turning so that
 * DeviceService's HTTP API answers on 127.0.0.1:8080 until it is stopped (Ctrl-C, or run.seconds).
 * With run.serverUrl set, that URL is typed into the configuration dialog and Accept is clicked,
 * as a user would.
 */
package info.velnonor.device.service

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import info.velnonor.device.service.activity.MainActivity
import info.velnonor.device.service.server.DevicePolicyStandIn
import info.velnonor.device.service.service.DeviceService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DevicePolicyStandIn::class])
class DeviceServiceRunner {
    @Test
    fun run() {
        val seconds = System.getProperty("run.seconds", "0").ifBlank { "0" }.toLong()
        val end = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
        TestDevice.makeOwner()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setClass(TestDevice.app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        System.getProperty("run.serverUrl").orEmpty().takeIf { it.isNotBlank() }?.let { url ->
            val dialog = (activity.supportFragmentManager.findFragmentByTag("Configuration") as DialogFragment).requireDialog()
            dialog.findViewById<EditText>(R.id.et_dc_input).setText(url)
            dialog.findViewById<View>(R.id.include_btn).performClick()
        }
        var service: ServiceController<DeviceService>? = null
        println("Device service running; HTTP API on http://127.0.0.1:8080")
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(TestDevice.app).nextStartedService?.let { intent ->
                    service = (service ?: Robolectric.buildService(DeviceService::class.java, intent).create())
                        .withIntent(intent).startCommand(0, 1)
                }
                shadowOf(TestDevice.app).nextStartedActivity?.let { println("Started activity: $it") }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        } finally {
            service?.destroy()
        }
    }
}
