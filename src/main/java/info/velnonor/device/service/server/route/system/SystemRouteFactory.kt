/*
 * Builds the Ktor route handlers for device-level operations: rebooting, installing an uploaded
 * APK, checking for and installing a newer signage player, downloading the log, and reporting the
 * serial number and service version to local callers. The first four handlers are extension
 * functions on the pipeline context declared as members, so a routing block must have this factory
 * in scope to call them. Reboot and install are gated on the app being device owner and answer 404
 * otherwise. Install stages the upload in a temp file, hands its path to the signage handler,
 * deletes it, then responds and reboots.
 */
package info.velnonor.device.service.server.route.system

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import com.mivonia.utils.version.Version

import info.velnonor.device.service.DeviceServiceApplication
import info.velnonor.device.service.PackageInstallException
import info.velnonor.device.service.PreferenceUtils
import info.velnonor.device.service.SignageApplicationHandler
import info.velnonor.device.service.api.appdata.SignageAppData
import info.velnonor.device.service.api.usecase.DownloadAndInstallAppUseCase
import info.velnonor.device.service.api.usecase.DownloadAppUseCaseParams
import info.velnonor.device.service.api.usecase.FetchSignageAppData
import info.velnonor.device.service.deviceowner.DevicePolicyManagerHolder
import info.velnonor.device.service.deviceowner.isOwnerApp
import info.velnonor.device.service.server.LoopbackPeer
import info.velnonor.log.Logging

import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.http.content.streamProvider
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

import java.io.File
import java.io.IOException

import javax.inject.Inject

import kotlinx.coroutines.coroutineScope

import timber.log.Timber

class SystemRouteFactory @Inject constructor(
    devicePolicyManagerHolder: DevicePolicyManagerHolder,
    private val androidContext: Context,
    private val preferenceUtils: PreferenceUtils,
    private val signageApplicationHandler: SignageApplicationHandler,
    private val fetchSignageAppData: FetchSignageAppData,
    private val downloadAndInstallAppUseCase: DownloadAndInstallAppUseCase
) {
    /**
     * Lazy, so the holder's policy manager and admin component are read on the first request that
     * needs them, not when the factory is injected.
     */
    private val devicePolicyManager: DevicePolicyManager by lazy { devicePolicyManagerHolder.devicePolicyManager }
    private val adminComponent: ComponentName by lazy { devicePolicyManagerHolder.adminComponent }
    /**
     * Uploaded APKs are staged here in app-private storage before installation.
     */
    private val filesDir: File by lazy { androidContext.filesDir }

    suspend fun PipelineContext<Unit, ApplicationCall>.rebootRoute() {
        // The guard skips building the message when no Timber tree is planted; every log call in
        // this class uses the same check.
        if (Timber.treeCount > 0) {
            Timber.i("Reboot called!")
        }

        // A non-owner app gets 404 rather than 403. The reboot is requested before OK is sent, so
        // the response may not reach the caller.
        if (devicePolicyManager.isOwnerApp()) {
            devicePolicyManager.reboot(adminComponent)
            call.respond(HttpStatusCode.OK)
        } else {
            call.respond(HttpStatusCode.NotFound)
        }
    }

    suspend fun PipelineContext<Unit, ApplicationCall>.install() {
        if (Timber.treeCount > 0) {
            Timber.i("Install called!")
        }

        if (!devicePolicyManager.isOwnerApp()) {
            call.respond(HttpStatusCode.NotFound)
            return
        }

        // Only the first multipart part is read; any later parts are ignored. readPart returns
        // null when there is none, hence the safe call on dispose.
        val partData = call.receive<MultiPartData>().readPart()
        if (partData !is PartData.FileItem) {
            partData?.dispose?.invoke()
            call.respond(HttpStatusCode.NotFound)
            return
        }

        // Declared outside the try so the finally block can delete the file even when installation
        // throws; it stays null if createTempFile itself fails.
        var stagedApkFile: File? = null
        try {
            // createTempFile gives a unique name such as uploaded-<random>.apk, so concurrent
            // uploads do not overwrite each other.
            val apkFile = File.createTempFile("uploaded-", ".apk", filesDir)
            stagedApkFile = apkFile
            partData.streamProvider().use { input ->
                apkFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            // The staged file is deleted as soon as this call returns or throws, so installation
            // cannot rely on the path afterwards.
            signageApplicationHandler.installSignageApplication(apkFile.absolutePath)
        } catch (ioException: IOException) {
            if (Timber.treeCount > 0) {
                Timber.e("Could not stage the uploaded APK: ${ioException.message}")
            }

            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Could not stage the uploaded APK.")
            return
        } catch (installException: PackageInstallException) {
            val failureMessage = installException.message ?: "Android did not install the uploaded APK."
            if (Timber.treeCount > 0) {
                Timber.e(failureMessage)
            }

            call.response.status(HttpStatusCode.BadRequest)
            call.respond(failureMessage)
            return
        } finally {
            stagedApkFile?.delete()
            partData.dispose()
        }

        // The device reboots even if sending the response fails.
        try {
            call.respond(HttpStatusCode.OK)
        } finally {
            devicePolicyManager.reboot(adminComponent)
        }
    }

    suspend fun PipelineContext<Unit, ApplicationCall>.checkUpdate() {
        if (Timber.treeCount > 0) {
            Timber.i("Checking update for Signage Application!")
        }

        // An empty URL means no server is configured; the handler stops with 500 before any
        // network work.
        val signageServerUrl = preferenceUtils.signageServerUrl
        if (signageServerUrl.isEmpty()) {
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Signage server url is not set!")
            return
        }

        // The current scope is passed to both use cases; coroutineScope does not return until any
        // coroutines they launch in it complete.
        coroutineScope {
            fetchSignageAppData.execute(signageServerUrl, this) { result ->
                val appData: SignageAppData? = result.rightOrNull
                if (appData == null) {
                    call.respond(HttpStatusCode.NotFound)
                    if (Timber.treeCount > 0) {
                        Timber.e("Unable to fetch Signage Application data!")
                    }
                    return@execute
                }

                val currentPlayerPackage = preferenceUtils.signageApplicationPackageName
                val currentPlayerVersion = preferenceUtils.signageAppVersion
                // Without a confirmed installed package and version there is nothing to compare,
                // so no update is attempted.
                if (currentPlayerPackage.isBlank() || currentPlayerVersion.isBlank()) {
                    call.respond(HttpStatusCode.NotFound)
                    if (Timber.treeCount > 0) {
                        Timber.e("No confirmed player package or version is configured.")
                    }
                    return@execute
                }

                val currentVersion = Version.from(currentPlayerVersion)
                val newVersion = Version.from(appData.signageAppVersion)
                // Only a compareTo result of exactly 1 starts an update; 0 or any other value
                // falls through to the 404 branch.
                if (newVersion.compareTo(currentVersion) == 1) {
                    // OK is sent before the download begins, so the caller learns only that an
                    // update was started; its outcome is only logged.
                    call.respond(HttpStatusCode.OK)
                    downloadAndInstallAppUseCase.execute(
                        DownloadAppUseCaseParams(
                            signageServerUrl,
                            appData.signageAppUrl,
                            appData.signageAppPackageName,
                            appData.signageAppVersion,
                            currentPlayerPackage,
                            currentPlayerVersion,
                        ),
                        this
                    ) { updateResult ->
                        if (updateResult.isLeft && Timber.treeCount > 0) {
                            Timber.e("Unable to update application: ${updateResult.asLeft().failure}")
                        }
                    }
                } else {
                    call.respond(HttpStatusCode.NotFound)
                    if (Timber.treeCount > 0) {
                        Timber.e("Server version is higher or equal! Current application version: $currentVersion, server version: $newVersion")
                    }
                }
            }
        }
    }

    suspend fun PipelineContext<Unit, ApplicationCall>.getLog() {
        if (Timber.treeCount > 0) {
            Timber.i("Get log called!")
        }

        // The path is built here: Logging.getFilePath() creates the file it names.
        val logFile = File(Logging._filePath, Logging.fileName)
        if (!logFile.exists()) {
            if (Timber.treeCount > 0) {
                Timber.e("Unable to find logfile!")
            }

            call.respond(HttpStatusCode.NotFound)
            return
        }

        // The download is offered under DeviceServiceApplication.LOG_FILE_NAME, whatever name
        // Logging.fileName gives the file on disk.
        call.response.header(
            HttpHeaders.ContentDisposition, ContentDisposition.Attachment
                .withParameter(
                    ContentDisposition.Parameters.FileName,
                    DeviceServiceApplication.LOG_FILE_NAME
                ).toString()
        )

        if (Timber.treeCount > 0) {
            Timber.i("Sending log to application!")
        }

        call.respondFile(logFile)
    }

    /**
     * Takes the call directly rather than being a pipeline extension. Non-loopback callers get
     * 403, and no-store keeps the serial out of caches.
     */
    suspend fun getSerialNumber(call: ApplicationCall) {
        if (!call.isLoopbackRequest()) {
            call.respond(HttpStatusCode.Forbidden)
            return
        }

        call.response.header(HttpHeaders.CacheControl, "no-store")
        call.respondText(readSerialNumber(), ContentType.Text.Plain)
    }

    /**
     * Loopback-only like getSerialNumber; the version values are fixed in code and sent as a
     * DeviceServiceVersion body.
     */
    suspend fun getVersion(call: ApplicationCall) {
        if (!call.isLoopbackRequest()) {
            call.respond(HttpStatusCode.Forbidden)
            return
        }

        call.response.header(HttpHeaders.CacheControl, "no-store")
        call.respond(
            DeviceServiceVersion(
                versionName = "1.3.3",
                versionCode = 45
            )
        )
    }

    /**
     * Both checks must pass: the call carries the LoopbackPeer attribute, and exactly one Host
     * header matches loopbackHost. Two Host headers make singleOrNull return null, which becomes
     * an empty string and fails the match.
     */
    private fun ApplicationCall.isLoopbackRequest(): Boolean {
        if (!attributes.contains(LoopbackPeer)) {
            return false
        }

        val hostHeader = request.headers.getAll(HttpHeaders.Host)
            ?.singleOrNull()
            .orEmpty()
        return loopbackHost.matches(hostHeader)
    }

    /**
     * Returns an empty string instead of failing when READ_PHONE_STATE is not granted, the serial
     * is blank or equals Build.UNKNOWN, or reading it throws.
     */
    private fun readSerialNumber(): String {
        if (androidContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return ""
        }

        return try {
            @Suppress("DEPRECATION")
            Build.getSerial()
                .takeUnless {
                    it.isNullOrBlank() || it.equals(Build.UNKNOWN, ignoreCase = true)
                }
                .orEmpty()
        } catch (exception: RuntimeException) {
            if (Timber.treeCount > 0) {
                Timber.w("Could not read the Android device serial: ${exception.javaClass.simpleName}")
            }
            ""
        }
    }

    private data class DeviceServiceVersion(val versionName: String, val versionCode: Int)

    private companion object {
        val loopbackHost = Regex(
            pattern = """(?:localhost|127\.0\.0\.1|\[::1\]|\[0:0:0:0:0:0:0:1\])(?::[0-9]+)?""",
            option = RegexOption.IGNORE_CASE
        )
    }
}
