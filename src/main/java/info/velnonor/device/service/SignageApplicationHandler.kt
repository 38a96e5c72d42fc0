/*
 * Resolves, launches and installs the signage application whose package name comes from
 * preferences. Launching runs on the main dispatcher. It resolves a standard or leanback launch
 * intent and hands the start to bootLaunchGuard, whose false result is treated as a duplicate boot
 * launch. Installation holds a mutex, runs on the IO dispatcher, and can first extract a bundled
 * APK into the cache directory. It then streams the APK into a PackageInstaller session and
 * suspends until PackageInstallResults delivers the outcome or the timeout passes. Install
 * failures surface as PackageInstallException, while cancellation is rethrown unchanged.
 */
package info.velnonor.device.service

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build

import info.velnonor.device.service.deviceowner.DevicePolicyManagerHolder
import info.velnonor.device.service.di.AppScope
import info.velnonor.utils.extensions.empty
import info.velnonor.wb_tools.ToolBox

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import timber.log.Timber

@AppScope
class SignageApplicationHandler @Inject constructor(
    private val context: Context,
    private val preferenceUtils: PreferenceUtils,
    private val toolBox: ToolBox,
    private val devicePolicyManagerHolder: DevicePolicyManagerHolder,
) {
    /**
     * Resolved on first use, so building this object does not touch the context's package manager.
     */
    private val packageManager by lazy { context.packageManager }
    /**
     * Held for the whole of installSignageApplication, so only one install runs at a time,
     * including extraction of the built-in APK; a second caller suspends until the first finishes.
     */
    private val installMutex = Mutex()

    companion object {
        const val BUILT_IN_SIGNAGE_APP_APK_NAME = "MSD-Velnonor-Client-release.apk"
        private const val SERVER_URL_EXTRA = "ServerUrl"
        private const val DEMO_MODE_EXTRA = "DemoMode"
        // Upper bound in milliseconds passed to awaitPackageInstallResult while waiting for the
        // commit outcome.
        private const val INSTALL_TIMEOUT_MS = 55_000L
    }

    private fun getSignageApplicationPackageName(): String {
        return preferenceUtils.signageApplicationPackageName
    }

    /**
     * True only when a non-blank package name is configured and the package manager finds it; a
     * missing package and any other query error both give false, and only the latter is logged.
     */
    fun isSignageApplicationInstalled(): Boolean {
        val packageName = getSignageApplicationPackageName()
        if (packageName.isBlank()) {
            return false
        }

        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        } catch (e: Exception) {
            if (Timber.treeCount > 0) { Timber.w(e, "Unable to query configured signage application: $packageName") }
            false
        }
    }

    internal suspend fun startSignageApplication(
        serverUrl: String? = null,
        bootSource: BootLaunchSource? = null,
    ) {
        // Main.immediate skips the redispatch when the caller is already on the main thread, and
        // startActivity is issued from there.
        withContext(Dispatchers.Main.immediate) {
            val packageName = getSignageApplicationPackageName()

            if (packageName.isBlank()) {
                if (Timber.treeCount > 0) { Timber.w("Unable to start signage application: no confirmed package is configured.") }
                return@withContext
            }

            if (Timber.treeCount > 0) { Timber.i("Trying to start Signage application! ($packageName)") }

            // Falls back to the leanback launcher entry when the package has no standard launcher
            // activity.
            val launchIntent: Intent? = try {
                packageManager.getLaunchIntentForPackage(packageName)
                    ?: packageManager.getLeanbackLaunchIntentForPackage(packageName)
            } catch (e: SecurityException) {
                if (Timber.treeCount > 0) { Timber.w(e, "Unable to resolve signage launch activity: $packageName") }
                return@withContext
            }

            if (launchIntent == null) {
                if (Timber.treeCount > 0) { Timber.w("Unable to start Signage application! ($packageName)") }
                return@withContext
            }

            // Clears any existing task of the target so the launch starts from a fresh activity
            // stack.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

            try {
                // The extra is attached and the activity started only inside the block handed to
                // the guard; a false result is logged as a skipped duplicate and nothing more
                // happens.
                val launched = bootLaunchGuard.request(bootSource) {
                    // Null or blank URLs are not attached, so the intent carries the ServerUrl
                    // extra only when a usable value is given.
                    serverUrl?.takeIf { it.isNotBlank() }?.let { launchIntent.putExtra(SERVER_URL_EXTRA, it) }
                    context.startActivity(launchIntent)
                }
                if (!launched) {
                    if (Timber.treeCount > 0) {
                        Timber.i("Boot launch (${bootSource?.logName}): skipped duplicate Velnonor launch.")
                    }
                    return@withContext
                }

                bootSource?.let {
                    if (Timber.treeCount > 0) {
                        Timber.i("Boot launch (${it.logName}): Velnonor launch requested.")
                    }
                }
                if (Timber.treeCount > 0) { Timber.i("Starting Signage application! ($packageName)") }
            } catch (e: ActivityNotFoundException) {
                if (Timber.treeCount > 0) { Timber.w(e, "Signage launch activity is unavailable: $packageName") }
            } catch (e: SecurityException) {
                if (Timber.treeCount > 0) { Timber.w(e, "Signage application launch was denied: $packageName") }
            }
        }
    }

    suspend fun installSignageApplication(
        appPath: String = String.empty,
        expectedPackageName: String? = null,
    ): PackageInfo {
        installMutex.withLock {
        return withContext(Dispatchers.IO) {
            // The version check runs inside the lock, so on an older device a caller still waits
            // for any running install before failing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                throw PackageInstallException("Package installation requires Android 9 or later.")
            }

            // An empty path, which is the default, selects the APK bundled in assets and extracts
            // it to a uniquely named cache file.
            val builtInApp = appPath.isBlank()
            val apkPath = if (builtInApp) {
                getApkPathFromBuiltInApp()
                    ?: throw PackageInstallException("Unable to extract the built-in signage APK.")
            } else {
                appPath
            }
            val apkFile = File(apkPath)

            try {
                installApplication(apkFile, expectedPackageName)
            } finally {
                // Only the extracted temporary copy is deleted, whether the install succeeded or
                // threw; a file supplied by the caller is left in place.
                if (builtInApp && !apkFile.delete() && Timber.treeCount > 0) {
                    Timber.w("Unable to remove temporary built-in APK: ${apkFile.name}")
                }
            }
        }
        }
    }

    /**
     * Validates the APK, checks its package name against the optional expectation, writes it into
     * a new full-install session and waits for the commit result; the returned PackageInfo is the
     * one parsed from the archive.
     */
    @Throws(PackageInstallException::class)
    private suspend fun installApplication(apkFile: File, expectedPackageName: String?): PackageInfo {
        if (!apkFile.isFile || !apkFile.canRead()) {
            throw PackageInstallException("Installation APK is missing or unreadable: ${apkFile.name}")
        }

        val packageInfo = packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
            ?: throw PackageInstallException("Unable to parse installation APK: ${apkFile.name}")
        val packageName = packageInfo.packageName?.takeIf { it.isNotBlank() }
            ?: throw PackageInstallException("Installation APK has no package name.")
        // A null expectation skips the check; a mismatch aborts before any session is created, so
        // nothing needs abandoning.
        if (expectedPackageName != null && expectedPackageName != packageName) {
            throw PackageInstallException(
                "APK package $packageName does not match expected package $expectedPackageName.",
            )
        }

        val packageInstaller = packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(packageName)
            setSize(apkFile.length())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 the session asks to proceed without confirmation; if the system
                // still wants it, the outcome arrives as STATUS_PENDING_USER_ACTION and is handled
                // below.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }

        val sessionId = try {
            packageInstaller.createSession(params)
        } catch (e: Exception) {
            throw PackageInstallException("Unable to create installation session for $packageName", cause = e)
        }

        val deferredResult = try {
            // Registered before commit, so a result broadcast that arrives quickly still finds a
            // waiting deferred.
            PackageInstallResults.register(sessionId, packageName)
        } catch (e: Exception) {
            // If registration fails, the session just created is abandoned so it does not linger;
            // a failure of that cleanup is only logged.
            packageInstaller.runCatching { abandonSession(sessionId) }
                .onFailure { cleanupError ->
                    if (Timber.treeCount > 0) { Timber.w(cleanupError, "Unable to abandon unused install session $sessionId") }
                }
            throw PackageInstallException(
                "Unable to register install session $sessionId",
                sessionId = sessionId,
                cause = e,
            )
        }

        var pendingIntent: PendingIntent? = null
        // Set only after a success status, so the finally block abandons the session on every
        // other exit, including cancellation and timeout.
        var committed = false
        return try {
            val resultIntent = Intent(context, PackageInstallResultReceiver::class.java).apply {
                action = PackageInstallResultReceiver.action(context)
                putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
            }
            var pendingIntentFlags = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 a mutability flag must be given, and the installer fills status
                // extras into the broadcast, so the intent is mutable.
                pendingIntentFlags = pendingIntentFlags or PendingIntent.FLAG_MUTABLE
            }
            // The session id is used as request code, so each session gets its own PendingIntent
            // rather than matching an earlier one with the same intent.
            pendingIntent = PendingIntent.getBroadcast(context, sessionId, resultIntent, pendingIntentFlags)

            packageInstaller.openSession(sessionId).use { session ->
                apkFile.inputStream().use { input ->
                    session.openWrite("base.apk", 0, apkFile.length()).use { output ->
                        input.copyTo(output)
                        // fsync forces the written bytes to storage before the session is
                        // committed.
                        session.fsync(output)
                    }
                }
                if (Timber.treeCount > 0) { Timber.i("Committing install session $sessionId for $packageName") }
                session.commit(pendingIntent.intentSender)
            }

            val result = awaitPackageInstallResult(
                sessionId = sessionId,
                packageName = packageName,
                result = deferredResult,
                timeoutMillis = INSTALL_TIMEOUT_MS,
            )
            // Any status other than success becomes an exception. For example,
            // STATUS_PENDING_USER_ACTION with the message "blocked" yields the confirmation text
            // followed by " blocked", and the status is kept on the exception.
            if (result.status != PackageInstaller.STATUS_SUCCESS) {
                val message = when (result.status) {
                    PackageInstaller.STATUS_PENDING_USER_ACTION ->
                        "Installation requires user confirmation; unattended installation did not complete."
                    else -> "Android rejected installation (status ${result.status})."
                }
                val details = result.message?.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
                throw PackageInstallException(
                    message = message + details,
                    sessionId = sessionId,
                    status = result.status,
                )
            }

            committed = true
            if (Timber.treeCount > 0) { Timber.i("Install session $sessionId succeeded for $packageName") }
            packageInfo
        } catch (e: CancellationException) {
            // Cancellation passes through unwrapped so structured cancellation keeps working; the
            // finally block still cleans up.
            throw e
        } catch (e: PackageInstallException) {
            if (Timber.treeCount > 0) { Timber.w(e, "Install session $sessionId did not complete for $packageName") }
            throw e
        } catch (e: Exception) {
            // Any other failure, such as an IO error while copying or an error thrown while
            // waiting for the result, is wrapped with the session id.
            throw PackageInstallException(
                message = "Unable to install $packageName in session $sessionId",
                sessionId = sessionId,
                cause = e,
            )
        } finally {
            // Runs on every exit: it unregisters and cancels the deferred so nothing keeps waiting
            // on it, and cancels the PendingIntent for this session.
            PackageInstallResults.remove(sessionId, deferredResult)
            deferredResult.cancel()
            pendingIntent?.cancel()
            if (!committed) {
                packageInstaller.runCatching { abandonSession(sessionId) }
                    .onFailure { cleanupError ->
                        if (Timber.treeCount > 0) { Timber.w(cleanupError, "Unable to abandon install session $sessionId") }
                    }
            }
        }
    }

    fun getApkPathFromBuiltInApp(): String? {
        // A random UUID in the name keeps each extraction separate, so concurrent or leftover
        // files never collide.
        val outputFile = File(context.cacheDir, "built-in-signage-${UUID.randomUUID()}.apk")
        return try {
            // A false return or any throwable deletes the partial file and yields null, which
            // installSignageApplication turns into a PackageInstallException.
            if (!toolBox.fileTool.copyFileFromAssets(BUILT_IN_SIGNAGE_APP_APK_NAME, outputFile.path)) {
                outputFile.delete()
                null
            } else {
                outputFile.absolutePath
            }
        } catch (e: Throwable) {
            outputFile.delete()
            if (Timber.treeCount > 0) { Timber.w(e, "Unable to extract built-in signage APK.") }
            null
        }
    }
}
