/*
 * Tests the /settings routes through DeviceApi, with DevicePolicyStandIn as the policy shadow,
 * reading results back through its device companion. Before ownership a route gives 500 with a
 * message. As owner, systemTime, timezone and brightness are applied and then read back. When
 * automatic time and automatic time zone are on, both routes answer 404 and no time is recorded.
 */
package info.velnonor.device.service.server

import android.provider.Settings
import info.velnonor.device.service.TestDevice
import info.velnonor.device.service.TestDevice.app
import info.velnonor.device.service.server.DevicePolicyStandIn.Companion.device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DevicePolicyStandIn::class])
class SettingsRoutesTest {
    private val api = DeviceApi()

    @After
    fun stop() = api.close()

    @Test
    fun settingsAppliedAsOwner() {
        // A request from a non-owner gives 500 with this exact body.
        val notOwner = api.post("/settings/brightness", """{"value": 100}""")
        assertEquals(500, notOwner.code)
        assertEquals("The application is not device owner!", notOwner.body)
        TestDevice.makeOwner()

        assertEquals(200, api.post("/settings/systemTime", """{"value": 1700000000123}""").code)
        assertEquals(1700000000123L, device.time)
        assertEquals(200, api.post("/settings/timezone", """{"value": "Asia/Tokyo"}""").code)
        assertEquals("Asia/Tokyo", device.timeZone)
        assertEquals(200, api.post("/settings/brightness", """{"value": 128}""").code)
        // The value 128 posted to brightness is read back from Settings.System SCREEN_BRIGHTNESS.
        assertEquals(128, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))

        // A body that is not JSON gives 400.
        assertEquals(400, api.post("/settings/timezone", "Asia/Tokyo").code)
    }

    @Test
    fun refusedTimeAndZoneAreNotFound() {
        TestDevice.makeOwner()
        // With AUTO_TIME at 1, setTime returns false, and with auto time zone on the zone is
        // refused as well; the routes report these refusals as 404.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)
        TestDevice.devicePolicyManager.setAutoTimeZoneEnabled(TestDevice.admin, true)

        assertEquals(404, api.post("/settings/systemTime", """{"value": 1700000000123}""").code)
        assertEquals(404, api.post("/settings/timezone", """{"value": "Asia/Tokyo"}""").code)
        assertNull(device.time)
    }
}
