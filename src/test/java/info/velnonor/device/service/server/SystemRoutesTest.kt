/*
 * Tests the /system routes through DeviceApi with the policy and installer shadows. Reboot and
 * install answer 404 until the app is device owner. An accepted install reboots once, while a bad
 * part or an installer refusal does not. checkUpdate needs a saved server URL and installs only
 * when the server offers a newer version than the saved one. getLog sends the log file as an
 * attachment, and answers 404 once its directory is gone. getVersion and getSerialNumber answer
 * only when the Host header names the loopback.
 */
package info.velnonor.device.service.server

import android.content.pm.PackageManager
import info.velnonor.device.service.InstallerStandIn
import info.velnonor.device.service.TestDevice
import info.velnonor.device.service.TestDevice.PLAYER_PACKAGE
import info.velnonor.device.service.TestDevice.app
import info.velnonor.device.service.server.DevicePolicyStandIn.Companion.device
import info.velnonor.log.Logging
import java.io.File
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import signage.SignageServer
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DevicePolicyStandIn::class, InstallerStandIn::class])
class SystemRoutesTest {
    private val api = DeviceApi()

    @After
    fun stop() = api.close()

    /**
     * getPackageInfo throws when the package is unknown, so a failure means the player is not
     * installed.
     */
    private fun installed() = runCatching { app.packageManager.getPackageInfo(PLAYER_PACKAGE, 0) }.isSuccess

    @Test
    fun rebootOnlyAsOwner() {
        assertEquals(404, api.call("/system/reboot").code)
        TestDevice.makeOwner()
        assertEquals(200, api.call("/system/reboot").code)
        assertEquals(1, device.reboots)
    }

    @Test
    fun installUploadedApkThenReboot() {
        // Posts a multipart form that part fills in; the file goes in the part named apk.
        fun upload(part: MultipartBody.Builder.() -> Unit) =
            api.call("/system/install", MultipartBody.Builder().setType(MultipartBody.FORM).apply(part).build())
        val apk: MultipartBody.Builder.() -> Unit = {
            addFormDataPart("apk", "player.apk", TestDevice.playerApk().asRequestBody())
        }
        assertEquals(404, upload(apk).code)
        TestDevice.makeOwner()

        assertEquals(200, upload(apk).code)
        assertTrue(installed())
        // The reboot follows the 200 reply, so the test waits for it.
        TestDevice.idleUntil { device.reboots == 1 }

        // A field named apk with no file gives 404.
        assertEquals(404, upload { addFormDataPart("apk", "not a file") }.code)
        try {
            // With refusal set, the install fails with this code, which the route puts at the end
            // of a 400 body; finally resets it so later uploads are not refused.
            InstallerStandIn.refusal = "INSTALL_FAILED_VERSION_DOWNGRADE"
            val refused = upload(apk)
            assertEquals(400, refused.code)
            assertTrue(refused.body, refused.body.endsWith("INSTALL_FAILED_VERSION_DOWNGRADE"))
        } finally {
            InstallerStandIn.refusal = null
        }
        // Neither failed upload caused another reboot.
        assertEquals(1, device.reboots)
    }

    @Test
    fun checkUpdateInstallsOnlyANewerPlayer() {
        TestDevice.makeOwner()
        val noUrl = api.call("/system/checkUpdate")
        assertEquals(500, noUrl.code)
        assertEquals("Signage server url is not set!", noUrl.body)

        val server = SignageServer.start(0, TestDevice.playerApk(), PLAYER_PACKAGE, "1.0.0")
        try {
            val url = "http://127.0.0.1:${server.address.port}"
            // Saved version 0.9.0 is older than the offered 1.0.0, so the check installs the
            // player and saves 1.0.0.
            TestDevice.saveConfiguration(url, "0.9.0")
            assertEquals(200, api.call("/system/checkUpdate").code)
            TestDevice.idleUntil { installed() && TestDevice.preferences().signageAppVersion == "1.0.0" }

            // The saved version now equals the offered one, so there is nothing to install and the
            // route answers 404.
            assertEquals(404, api.call("/system/checkUpdate").code)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun getLogSendsTheLogFile() {
        // A unique marker, so the body check cannot match a line from an earlier run.
        val marker = "getLog marker ${System.nanoTime()}"
        Timber.i(marker)
        // The marker may reach the file later, so the test waits before calling the route.
        TestDevice.idleUntil { File(Logging.getFilePath()).readText().contains(marker) }
        val log = api.call("/system/getLog")
        assertEquals(200, log.code)
        assertTrue(log.body.contains(marker))
        assertEquals("attachment; filename=DeviceService.log", log.headers["Content-Disposition"])

        val dir = File(Logging.getFileParent()!!)
        try {
            // With the directory gone there is no log file to send; finally recreates the
            // directory for later tests.
            dir.deleteRecursively()
            assertEquals(404, api.call("/system/getLog").code)
        } finally {
            dir.mkdirs()
        }
    }

    @Test
    fun serialAndVersionOnlyForTheLoopback() {
        val version = api.call("/system/getVersion", host = "127.0.0.1:8080")
        assertEquals(200, version.code)
        assertEquals("no-store", version.headers["Cache-Control"])
        assertEquals("""{"versionName":"1.3.3","versionCode":45}""", version.body)
        val serial = api.call("/system/getSerialNumber", host = "localhost")
        assertEquals(200, serial.code)
        assertEquals("no-store", serial.headers["Cache-Control"])
        assertTrue(serial.headers["Content-Type"]!!.startsWith("text/plain"))
        assertEquals("", serial.body)

        assertEquals(403, api.call("/system/getVersion", host = "device.example:8080").code)
        assertEquals(403, api.call("/system/getSerialNumber", host = "127.0.0.1.example").code)
    }
}
