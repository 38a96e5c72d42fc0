/*
 * Downloads a signage player APK, installs it, saves its configuration and launches it, with a
 * mutex so two runs never overlap. run may first check that the stored package, server URL and
 * version still match the params. It then stages a temporary file in the app's files directory and
 * resolves the download URL. Next it copies the download into that file, installs it, saves
 * preferences, grants permissions, waits, and starts the player. Failures return as Either.Left:
 * IOException becomes FileDownloadError and PackageInstallException becomes a BaseFailure carrying
 * its message.
 */
package info.velnonor.device.service.api.usecase

import android.content.Context
import info.velnonor.device.service.PackageInstallException
import info.velnonor.device.service.PreferenceUtils
import info.velnonor.device.service.SignageApplicationHandler
import info.velnonor.device.service.ToastMaker
import info.velnonor.device.service.api.ApiDataSource
import info.velnonor.device.service.deviceowner.DevicePolicyManagerHolder
import info.velnonor.device.service.di.AppScope
import info.velnonor.functional.Either
import info.velnonor.functional.Failure
import info.velnonor.functional.UseCase
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

@AppScope
class DownloadAndInstallAppUseCase @Inject constructor(
    context: Context,
    private val apiDataSource: ApiDataSource,
    private val signageApplicationHandler: SignageApplicationHandler,
    private val devicePolicyManagerHolder: DevicePolicyManagerHolder,
    private val preferenceUtils: PreferenceUtils,
    private val toastMaker: ToastMaker
) : UseCase<UseCase.None, DownloadAppUseCaseParams>() {

    /**
     * Lazy, so context.filesDir is first read when run stages a file rather than at construction.
     */
    private val filesDir by lazy { context.filesDir }

    // Lets only one download and install run at a time.
    private val managedInstall = Mutex()

    override suspend fun run(params: DownloadAppUseCaseParams): Either<Failure, None> {
        return managedInstall.withLock {
            // When a package is expected, the stored package name, server URL and version must all
            // equal the params. Any difference ends the run before a file is created or anything
            // is downloaded.
            if (params.expectedPackageName != null) {
                val activeConfigurationChanged =
                    preferenceUtils.signageApplicationPackageName != params.expectedPackageName ||
                            preferenceUtils.signageServerUrl != params.serverUrl ||
                            preferenceUtils.signageAppVersion != params.previousVersion
                if (activeConfigurationChanged) {
                    return Either.Left(Failure.BaseFailure("The active player configuration has changed."))
                }
            }

            // Gives a unique name such as signage-<random>.apk, so staged files from separate runs
            // do not collide. If creation fails, the run returns FileDownloadError.
            val targetFile = try {
                @Suppress("BlockingMethodInNonBlockingContext")
                File.createTempFile("signage-", ".apk", filesDir)
            } catch (error: IOException) {
                // Logging is skipped when no Timber tree is planted.
                if (Timber.treeCount > 0) {
                    Timber.e("Unable to stage a player download: ${error.message}")
                }
                return Either.Left(Failure.FileDownloadError)
            }

            try {
                val url = if (
                    params.appUrl.startsWith("https://", ignoreCase = true) ||
                    params.appUrl.startsWith("http://", ignoreCase = true)
                ) {
                    params.appUrl
                } else {
                    "${params.serverUrl.trimEnd('/')}/${params.appUrl.trimStart('/')}"
                }

                val download = apiDataSource.downloadSignageApp(url)
                // A failed download is returned as its own Left, and the finally block still
                // removes the empty staged file.
                val inputStream = download.rightOrNull ?: return download.asLeft()
                // use closes both streams even if the copy throws, and that IOException is mapped
                // to FileDownloadError below.
                inputStream.use { input ->
                    FileOutputStream(targetFile).use { output ->
                        input.copyTo(output)
                    }
                }

                toastMaker.showLongToast("Installing signage player…")
                val installedPackage = signageApplicationHandler.installSignageApplication(
                    targetFile.absolutePath,
                    params.expectedPackageName
                )
                // A mismatch is only logged. The package name that was actually installed is what
                // gets saved and started.
                if (params.advertisedPackageName.isNotBlank() &&
                    params.advertisedPackageName != installedPackage.packageName &&
                    Timber.treeCount > 0
                ) {
                    Timber.w(
                        "Server advertised ${params.advertisedPackageName}, " +
                            "but the player APK is ${installedPackage.packageName}."
                    )
                }
                // The saved version is the installed versionName, or advertisedVersion when that
                // is null or blank.
                preferenceUtils.saveSignageConfiguration(
                    packageName = installedPackage.packageName,
                    serverUrl = params.serverUrl,
                    version = installedPackage.versionName
                        .orEmpty()
                        .ifBlank { params.advertisedVersion }
                )

                devicePolicyManagerHolder.grantPermissions(installedPackage.packageName)
                // This five-second pause happens while the mutex is held, so any queued run also
                // waits.
                delay(5000)

                // The server URL is only handed over when no specific package was expected.
                val startUrl = if (params.expectedPackageName == null) {
                    params.serverUrl
                } else {
                    null
                }
                signageApplicationHandler.startSignageApplication(startUrl)
                Either.Right(None())
            } catch (error: IOException) {
                if (Timber.treeCount > 0) {
                    Timber.e("Unable to download the player APK: ${error.message}")
                }
                Either.Left(Failure.FileDownloadError)
            } catch (error: PackageInstallException) {
                // Falls back to a fixed text when the exception has no message, so the Failure
                // always carries one.
                val message = error.message ?: "Unable to install the player APK."
                if (Timber.treeCount > 0) {
                    Timber.e(message)
                }
                Either.Left(Failure.BaseFailure(message))
            } finally {
                // Runs on success and on both caught failures, so the staged APK is removed on
                // each of these paths. The result of delete is ignored.
                targetFile.delete()
            }
        }
    }

    companion object {
        const val APK_NAME = "signageApplication.apk"
    }
}
