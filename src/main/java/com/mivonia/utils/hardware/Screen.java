/*
 * Reads and writes the system screen brightness, measures the display in pixels and in physical
 * inches, and renders a view into a small Base64 JPEG thumbnail. The brightness and size helpers
 * are static and keep no state. Brightness writes go to the system settings and, optionally, to
 * one window. Size carries the pixel width and height returned by the measurement.
 */
package com.mivonia.utils.hardware;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import info.velnonor.log.Logger;

import java.io.ByteArrayOutputStream;

/**
 * Screen handling functions.
 */
public class Screen
{
    /**
     * Return the screen brightness level
     *
     * @param context application Context
     * @return the brightness value or -1 if an error occurred
     */
    public static int getBrightness(Context context)
    {
        // -1 stays as the result when the setting cannot be read, because any exception is
        // swallowed below.
        int nBrightness = -1;
        try
        {
            nBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

        }
        catch (Exception e)
        {
            // Unable to get brightness
        }
        return nBrightness;
    }

    /**
     * Get the phone's screen size.
     *
     * @param context application Context
     * @return the size of the screen in pixels (x, y)
     */
    public static Size getNativeScreenSize(Context context)
    {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics reports the full physical display without subtracting system decorations,
        // unlike the resource metrics used by isTabletByScreenSize.
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        return new Size(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * Check if the main display is a tablet.
     *
     * @param context the application Context
     * @return true on tablet, false on other device
     */
    public static boolean isTabletByScreenSize(Context context)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // Each side is converted from pixels to inches by its own axis density and then squared,
        // so the diagonal follows by Pythagoras. For 1080 x 1920 pixels at 420 dpi on both axes
        // the sides are 2.571 and 4.571 inches, the squares 6.61 and 20.90, and the root 5.245.
        // That rounds to 5.2, which is below 7.0, so it is not a tablet.
        double x = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2.0);
        double y = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2.0);

        // Diagonal in inches, rounded to one decimal
        double displaySize = Math.round(Math.sqrt(y + x) * 10.0) / 10.0;

        return displaySize >= 7.0;
    }

    /**
     * Set the screen brightness level.
     *
     * @param context application Context
     * @param nLevel the brightness level to set (from 0 to 255)
     * @param window the application Window
     */
    public static void setBrightness(Context context, int nLevel, Window window)
    {
        // Without the write-settings permission the call only logs and returns, leaving brightness
        // unchanged.
        if (!Settings.System.canWrite(context))
        {
            Logger.warn(null, () -> "Ignore: setting brightness. Application can't write Settings.System!");
            return;
        }
        // Set level between 0-255
        if (nLevel >= 0 && nLevel <= 255)
        {
            // Reached only for levels 0 to 255; other levels fall through silently. Manual mode is
            // stored first so automatic brightness does not replace the level written next.
            ContentResolver resolver = context.getContentResolver();
            // Disable Auto mode
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            // Apply it
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, nLevel);
            if (window != null)
            {
                // Apply the level to the given window as well
                WindowManager.LayoutParams wndlp = window.getAttributes();
                // Window brightness is a fraction from 0 to 1, and dividing by 255f keeps it
                // floating point, so level 128 gives about 0.502 instead of the integer result 0.
                wndlp.screenBrightness = (nLevel / 255f);
                window.setAttributes(wndlp);
            }
        }
    }

    /**
     * Take a screenshot of a component.
     *
     * @param comp component to take the screenshot
     * @param quality JPEG compression quality
     * @return Base64 encoded screenshot or null if none
     */
    public String takeScreenShot(View comp, int quality)
    {
        if (comp == null)
        {
            return null;
        }
        // The drawing cache must be enabled before getDrawingCache can return a bitmap, and every
        // later path disables it again before returning.
        comp.setDrawingCacheEnabled(true);
        String result;
        int myWidth = 160;
        // Height keeps the view's aspect ratio at a fixed width of 160 pixels: a 1920 x 1080 view
        // has ratio 1.778, so 160 / 1.778 rounds to 90.
        int myHeight = Math.round(myWidth / (comp.getWidth() / (float) comp.getHeight()));

        Bitmap bitmap = comp.getDrawingCache();
        if (bitmap != null)
        {
            bitmap = Bitmap.createScaledBitmap(bitmap, myWidth, myHeight, false);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // When compression fails, or no cache bitmap exists, the method returns null instead
            // of a string.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, buffer))
            {
                result = Base64.encodeToString(buffer.toByteArray(), Base64.DEFAULT);
                comp.setDrawingCacheEnabled(false);
                return result;
            }
        }

        comp.setDrawingCacheEnabled(false);
        return null;
    }

    /**
     * A size class. Holds the size X and Y.
     */
    public static final class Size
    {
        /**
         * Width.
         */
        public int x;
        /**
         * Height.
         */
        public int y;

        /**
         * Default constructor.
         *
         * @param x width
         * @param y height
         */
        public Size(int x, int y)
        {
            this.x = x;
            this.y = y;
        }
    }
}
