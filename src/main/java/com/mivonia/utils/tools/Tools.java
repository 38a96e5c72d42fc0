/*
 * Static Android helpers that check root access, set up a silent notification channel for
 * services, log intent extras, query EGL limits, read APK metadata, launch apps, the store or
 * settings, and change the timezone or clock. The methods share no state and are mostly
 * independent. createNotificationForService goes through the private channel helper, and
 * setDateTime formats a Date into a shell command run by ShellProcess.
 */
package com.mivonia.utils.tools;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.mivonia.utils.R;
import com.mivonia.utils.shell.RootAccessProbe;
import com.mivonia.utils.shell.ShellProcess;
import com.mivonia.utils.shell.command.ShellCommand;

import info.velnonor.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class Tools {

    /**
     * Only logs the RootAccessProbe result and passes the same boolean back.
     */
    public static boolean checkRoot() {
        if (RootAccessProbe.hasRootAccess()) {
            Logger.info(null, () -> "Root access check succeeded");
            return true;
        } else {
            Logger.warn(null, () -> "Root access check failed");
            return false;
        }
    }

    private static String createNotificationChannelForService(NotificationManager notificationManager, String className) {
        // The id is the class name with Notification appended, so com.x.SyncService gives
        // com.x.SyncServiceNotification. The channel is created with the same string, so the
        // returned id always matches it.
        String id = className + "Notification";
        // IMPORTANCE_NONE keeps this channel's notifications from being shown, and the
        // user-visible channel name is the bare class name.
        NotificationChannel serviceChannel = new NotificationChannel(className + "Notification", className, NotificationManager.IMPORTANCE_NONE);
        serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        notificationManager.createNotificationChannel(serviceChannel);

        return id;
    }

    /**
     * Dumping a bundle's parameters.
     * @param bundle    The bundle to dump.
     */
    public static void dumpBundle(Bundle bundle) {
        Set<String> keys = bundle.keySet();

        // An empty bundle logs one warning rather than nothing, so empty extras still leave a
        // trace in the log.
        if (keys.size() == 0) {
            Logger.warn(null, () -> "Bundle is empty.");
        } else {
            for(String key : keys) {
                // Values are turned into text by string concatenation, so a null value prints as
                // null.
                Logger.debug(null, () -> "[" + key + "=" + bundle.get(key) + "]");
            }
        }
    }

    /**
     * Dumping an intent's parameters.
     * @param intent    The intent to dump, uses its bundle if available.
     */
    public static void dumpIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // getExtras is null when the intent carries no extras. That case is logged here and never
        // passed to dumpBundle, which would fail on a null bundle.
        if (bundle != null) {
            Logger.debug(null, () -> "Dumping intent (" + intent.getAction() + ")…");
            dumpBundle(bundle);
        } else Logger.debug(null, () -> "Intent (" + intent.getAction() + ") bundle is null.");
    }

    /**
     * Finds out the device's max texture size.
     * @return  The max texture size, minimum possible value is 2048
     */
    public static int getMaxTextureSize() {
        // Safe minimum default size
        final int IMAGE_MAX_BITMAP_DIMENSION = 2048;

        // Get EGL Display
        EGL10 egl = (EGL10)EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        // Initialize
        int[] version = new int[2];
        egl.eglInitialize(display, version);

        // Query total number of configurations
        int[] totalConfigurations = new int[1];
        // The first call passes a null array only to learn the configuration count. The second
        // call fills an array of exactly that size.
        egl.eglGetConfigs(display, null, 0, totalConfigurations);

        // Query actual list configurations
        EGLConfig[] configurations = new EGLConfig[totalConfigurations[0]];
        egl.eglGetConfigs(display, configurations, totalConfigurations[0], totalConfigurations);

        int[] textureSize = new int[1];
        // Starting at 0 means that with no configurations, or with all of them reporting 0, the
        // Math.max below returns 2048. Widths of 4096 and 8192 give 8192.
        int maximumTextureSize = 0;

        // Iterate through all the configurations to locate the maximum texture size
        for (int i = 0; i < totalConfigurations[0]; i++) {
            // Only the width is queried
            egl.eglGetConfigAttrib(display, configurations[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);

            // Keep track of the maximum texture size
            if (maximumTextureSize < textureSize[0])
                maximumTextureSize = textureSize[0];
        }

        // Release
        egl.eglTerminate(display);

        // Return largest texture size found, or default
        return Math.max(maximumTextureSize, IMAGE_MAX_BITMAP_DIMENSION);
    }

    public static String getPackageName(Context ctx, String apkFilePath) {
        // getPackageArchiveInfo reads the APK file without installing it and returns null when the
        // file cannot be parsed; that null is passed on.
        PackageInfo packageInfo = ctx.getPackageManager().getPackageArchiveInfo(apkFilePath, 0);

        if (packageInfo != null) return packageInfo.packageName;
        else return null;
    }

    public static String getPackageVersion(Context ctx, String apkFilePath) {
        PackageInfo packageInfo = ctx.getPackageManager().getPackageArchiveInfo(apkFilePath, 0);

        if (packageInfo != null) return packageInfo.versionName;
        else return null;
    }

    public static String getThreadName(Class<?> cls) {
        return getThreadName(cls, null);
    }

    public static String getThreadName(Class<?> cls, String sub) {
        String packageName = "com.mivonia";
        // replaceFirst treats the prefix as a regular expression and removes its first match.
        // Class com.mivonia.utils.tools.Tools with sub io gives .utils.tools.Tools$io.
        String thread = cls.getName().replaceFirst(packageName, "");

        if (sub != null) thread += "$" + sub;

        return thread;
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and decodes the whole content with the
     * platform default charset, so a character split across chunks stays whole. The stream is not
     * closed here.
     */
    public static String readAssetFile(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;

        while ((read = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }

        return output.toString();
    }

    public static boolean setTimeZone(Context context, String timezone) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Only IDs listed by TimeZone.getAvailableIDs reach AlarmManager. Any other string,
        // including null or a differently cased ID, returns false and leaves the system unchanged.
        if(Arrays.asList(TimeZone.getAvailableIDs()).contains(timezone)) {
            alarmManager.setTimeZone(timezone);
            return true;
        } else return false;
    }

    /**
     * Starts the package's launch activity if it has one. Otherwise it tries the store app's
     * details page, then the web store page, then shows a toast. A null context or package name
     * does nothing.
     */
    public static void startApplication(Context context, String packageName) {
        Intent intent;

        if(context != null && packageName != null) {
            // Try to start application by package name.
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) context.startActivity(intent);
            else {
                try {
                    context.startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName)
                            ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    );
                } catch (ActivityNotFoundException e) {
                    // If Google play store app doesn't exist, fallback to web browsing Google play store.
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(context.getApplicationContext(), context.getString(R.string.unable_to_start, "Google Play Store"), Toast.LENGTH_SHORT).show();
                    }
                }

            }
        }
    }

    /**
     * Opens the store's web page as a new task. A null context is ignored, and when no activity
     * handles the intent a toast appears instead of an exception.
     */
    public static void startPlayStore(Context context) {
        if(context != null) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.unable_to_start, "Google Play Store"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the system settings screen as a new task. A missing handler is reported by a toast
     * naming the settings action.
     */
    public static void startSettings(Context context) {
        if(context != null) {
            try {
                context.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(
                        context.getApplicationContext(),
                        context.getString(R.string.unable_to_start, Settings.ACTION_SETTINGS),
                        Toast.LENGTH_SHORT
                ).show();
            }
        }
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones. The method then waits up to 3000
     * ms and only logs a warning if the tasks are still running.
     */
    public static void stopExecutorService(ExecutorService executor) {
        if(executor != null) {
            executor.shutdownNow();
            try {
                if (!executor.awaitTermination(3000, TimeUnit.MILLISECONDS)) {
                    Logger.warn(null, () -> "Sampling executor haven't been terminated in 3 seconds.");
                }
            } catch (InterruptedException e) {
                // If the waiting thread is interrupted, shutdown is requested again and the
                // interrupt flag is restored so callers further up still see it.
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Returns null when no NotificationManager is available. Otherwise it returns an ongoing,
     * minimum-priority service notification on the class's channel.
     */
    public static Notification createNotificationForService(Context context, Class<?> serviceClass) {
        Intent notificationIntent = new Intent(context, serviceClass);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The pending intent uses request code 0 and becomes the notification's content intent.
        // Android 12+ targets must say whether it is mutable; nothing fills it in, so immutable.
        PendingIntent pi = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        if (notificationManager != null) {
            String channelID = Tools.createNotificationChannelForService(notificationManager, serviceClass.getName());
            return new NotificationCompat.Builder(context, channelID)
                    .setSmallIcon(R.drawable.ic_foreground_service)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setContentIntent(pi)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build();
        } else return null;
    }

    /**
     * Set operating system's DateTime.
     * @param date  A {@link java.util.Date} to set datetime.
     */
    public static void setDateTime(Date date) {
        // Date to set
        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmyyyy.ss", Locale.getDefault());
        // The pattern yields month, day, hour, minute, four-digit year, a dot and seconds, all in
        // the default time zone, and that string is the date command's argument.
        String strDate = sdf.format(date);
        // Set system date
        new ShellProcess(new ShellCommand("date " + strDate)).exec();
    }

    /**
     * Set operating system's DateTime.
     * @param timeMillis    The time, in milliseconds, to set the system.
     */
    public static void setDateTime(long timeMillis) {
        // Converts epoch milliseconds to a Date, so both overloads run the same shell command.
        setDateTime(new Date(timeMillis));
    }
}
