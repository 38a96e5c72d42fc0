/*
 * Drives the configuration dialog that MainActivity shows on start, against local SignageServer
 * instances. Each test types a URL, presses the include button, then checks the toast, the
 * progress state, the started player activity and the saved preferences. showDialog makes the app
 * device owner before building the activity, then looks up the dialog the activity added under the
 * tag "Configuration". Every server started through signageServer or added to servers is stopped
 * after the test. accept must run before the assertion helpers, which turn the main looper until
 * the work started by the click has finished.
 */
package info.velnonor.device.service.activity.configuration

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import com.sun.net.httpserver.HttpServer
import info.velnonor.device.service.R
import info.velnonor.device.service.TestDevice
import info.velnonor.device.service.TestDevice.PLAYER_PACKAGE
import info.velnonor.device.service.TestDevice.app
import info.velnonor.device.service.activity.MainActivity
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import signage.SignageServer

@RunWith(RobolectricTestRunner::class)
class ConfigurationDialogTest {
    /**
     * Every HttpServer a test starts is recorded here, so stopServers stops it with no delay even
     * when an assertion failed.
     */
    private val servers = mutableListOf<HttpServer>()
    private lateinit var activity: MainActivity
    private lateinit var dialog: DialogFragment

    @Before
    fun showDialog() {
        TestDevice.makeOwner()
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        dialog = activity.supportFragmentManager.findFragmentByTag("Configuration") as DialogFragment
    }

    @After
    fun stopServers() = servers.forEach { it.stop(0) }

    /**
     * Starts a SignageServer on a free port (0) that serves the given APK as PLAYER_PACKAGE
     * version 2.0.0, and returns its loopback URL. Passing a file that does not exist makes the
     * download fail, as failedDownloadGivesItsToast uses.
     */
    private fun signageServer(apk: File = TestDevice.playerApk()) =
        SignageServer.start(0, apk, PLAYER_PACKAGE, "2.0.0").also { servers += it }.url()

    private fun HttpServer.url() = "http://127.0.0.1:${address.port}"

    /**
     * Views are looked up in the dialog's own window, not in the activity's layout; requireDialog
     * throws once the dialog is gone.
     */
    private fun <T : View> view(id: Int): T = dialog.requireDialog().findViewById(id)

    /**
     * The include button is disabled right after the click, which shows that the request started;
     * the helpers below wait for the button to come back or for the player to start.
     */
    private fun accept(url: String) {
        view<EditText>(R.id.et_dc_input).setText(url)
        view<View>(R.id.include_btn).performClick()
        assertFalse(view<View>(R.id.include_btn).isEnabled)
    }

    private fun assertToastAndProgressHidden(text: String) {
        // Waits up to 15 seconds, since validation and download finish asynchronously. Afterwards
        // the button must be enabled again and the progress bar must be GONE.
        TestDevice.idleUntil(15_000) { ShadowToast.getTextOfLatestToast() == text }
        TestDevice.idleUntil { view<View>(R.id.include_btn).isEnabled }
        assertEquals(View.GONE, view<View>(R.id.btn_progress_bar).visibility)
    }

    private fun assertPlayerStarted(serverUrl: String?, version: String) {
        // Peeking leaves the intent queued, so nextStartedActivity on the next line returns the
        // same one.
        TestDevice.idleUntil(15_000) { shadowOf(app).peekNextStartedActivity()?.`package` == PLAYER_PACKAGE }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(serverUrl, started.getStringExtra("ServerUrl"))
        val saved = TestDevice.preferences()
        assertEquals(PLAYER_PACKAGE, saved.signageApplicationPackageName)
        assertEquals(version, saved.signageAppVersion)
        // Once the player has started, the dialog is dismissed and its Dialog becomes null.
        TestDevice.idleUntil { dialog.dialog == null }
    }

    @Test
    fun acceptDownloadsInstallsAndStartsThePlayer() {
        val url = signageServer()
        accept(url)

        assertPlayerStarted(url, "1.0.0")
        assertEquals(url, TestDevice.preferences().signageServerUrl)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun builtInSwitchInstallsTheBundledPlayer() {
        val url = signageServer()
        // With the switch on, the player is still started and the URL is still saved, but no
        // ServerUrl extra is passed.
        view<SwitchCompat>(R.id.sw_dc_install_built_in).isChecked = true
        accept(url)

        assertPlayerStarted(null, "1.0.0")
        assertEquals(url, TestDevice.preferences().signageServerUrl)
    }

    @Test
    fun invalidInputGivesItsToast() {
        // An empty URL is refused before any request is made.
        accept("")
        assertToastAndProgressHidden("Server url cannot be empty!")

        // This server answers every path with 200 and the two-byte body {}, so it is reachable but
        // is not accepted as a signage server.
        val other = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.use { out -> out.write("{}".toByteArray()) } }
            start()
        }.also { servers += it }
        accept(other.url())
        assertToastAndProgressHidden("Server url is not a valid server!")
    }

    @Test
    fun failedDownloadGivesItsToast() {
        // The server is up but its APK file does not exist, so after the toast the activity must
        // stay open.
        accept(signageServer(File(app.cacheDir, "missing.apk")))

        assertToastAndProgressHidden("Unable to obtain the player APK. Check the server URL and the DeviceService log.")
        assertFalse(activity.isFinishing)
    }

    @Test
    fun closeButtonFinishesTheActivity() {
        view<View>(R.id.close_btn).performClick()
        assertTrue(activity.isFinishing)
    }
}
