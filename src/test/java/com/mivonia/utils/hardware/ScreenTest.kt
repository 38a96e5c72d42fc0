/*
 * Screen: brightness written with and without the write-settings permission and applied
 * to a window, the native size and tablet check for a phone and a tablet display, and a view's
 * thumbnail as a Base64 JPEG. PermissionsUtils: the overlay check follows the system
 * setting, and the overlay probe view leaves nothing behind.
 */
package com.mivonia.utils.hardware

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.graphics.BitmapFactory
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.WindowManager
import com.mivonia.utils.tools.PermissionsUtils
import info.velnonor.device.service.TestDevice.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Every test here runs under Robolectric, and each one uses the application context `app` from
 * TestDevice for settings, system services and views.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {

    @Test
    fun brightnessIsWrittenOnlyWithWritePermission() {
        // A fully set-up Activity supplies a real window, so the brightness that setBrightness
        // writes into its layout attributes can be read back.
        val window = Robolectric.buildActivity(Activity::class.java).setup().get().window
        // Starting in automatic mode lets the next assertions show that setBrightness also
        // switches the mode to manual.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)

        Screen.setBrightness(app, 128, window)
        assertEquals(128, Screen.getBrightness(app))
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
        // The window takes the level as a fraction of 255, so 128 becomes 128 / 255 ≈ 0.502.
        assertEquals(128 / 255f, window.attributes.screenBrightness, 0.0001f)

        // 256 and -1 lie outside 0..255 and are expected to leave the stored level at 128; a null
        // window is accepted and simply not touched.
        Screen.setBrightness(app, 256, null)
        Screen.setBrightness(app, -1, null)
        assertEquals(128, Screen.getBrightness(app))

        val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Setting WRITE_SETTINGS to MODE_ERRORED makes Settings.System.canWrite false, and the
        // next line confirms this before setBrightness is called.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        assertFalse(Settings.System.canWrite(app))
        Screen.setBrightness(app, 10, window)
        assertEquals(128, Screen.getBrightness(app))
        // Without the permission, neither the system setting nor the window attribute moves from
        // 128.
        assertEquals(128 / 255f, window.attributes.screenBrightness, 0.0001f)
    }

    @Test
    fun sizeAndTabletCheckFollowTheDisplay() {
        // Robolectric's default display: 320 x 470 pixels at 160 dpi, a 3.6 inch phone.
        assertEquals(320 to 470, Screen.getNativeScreenSize(app).let { it.x to it.y })
        // 320 x 470 px has a diagonal of about 569 px, which is about 3.55 inches at 160 dpi, so
        // the display counts as a phone.
        assertFalse(Screen.isTabletByScreenSize(app))

        // At mdpi one dp is one pixel, so this display is 1280 x 800 px, about 9.4 inches across
        // at 160 dpi.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land-mdpi")
        assertEquals(1280 to 800, Screen.getNativeScreenSize(app).let { it.x to it.y })
        assertTrue(Screen.isTabletByScreenSize(app))
    }

    @Test
    fun screenshotIsASmallBase64Jpeg() {
        val view = View(app)
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY))
        // Without measure and layout the view would have zero size and there would be nothing to
        // draw.
        view.layout(0, 0, 320, 180)

        val jpeg = Base64.decode(Screen().takeScreenShot(view, 80), Base64.DEFAULT)
        // FF D8 is the JPEG start-of-image marker, so the decoded Base64 is a JPEG.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        val image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The decoded image is half the view's 320 x 180 in each dimension.
        assertEquals(160 to 90, image.width to image.height)
        // takeScreenShot leaves the view's drawing cache disabled afterwards.
        assertFalse(view.isDrawingCacheEnabled)
        // A null view yields null instead of an exception.
        assertNull(Screen().takeScreenShot(null, 80))
    }

    @Test
    fun overlayPermissionFollowsTheSystemSetting() {
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(PermissionsUtils.canDrawOverlays(app))
        // The probe below runs with overlays denied, which is the last value set here.
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(PermissionsUtils.canDrawOverlays(app))

        PermissionsUtils.addTestViewToCheckOverlayCapable(app)
        val windowManager = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The views are counted through the window manager's shadow, which records every view
        // added and not yet removed.
        assertEquals(0, Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.size)
    }
}
