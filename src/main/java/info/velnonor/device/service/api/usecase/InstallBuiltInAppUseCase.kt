/*
 * Installs the built-in player APK and grants it device-owner permissions.
 * SignageApplicationHandler supplies the APK path and performs the install, the APK file is
 * deleted whatever the outcome, and DevicePolicyManagerHolder then grants permissions to the
 * installed package. Every failure comes back as Either.Left rather than as a thrown exception.
 */
package info.velnonor.device.service.api.usecase

import android.content.pm.PackageInfo
import info.velnonor.device.service.PackageInstallException
import info.velnonor.device.service.SignageApplicationHandler
import info.velnonor.device.service.deviceowner.DevicePolicyManagerHolder
import info.velnonor.functional.Either
import info.velnonor.functional.Failure
import info.velnonor.functional.UseCase
import java.io.File
import javax.inject.Inject

class InstallBuiltInAppUseCase @Inject constructor(
  private val signageApplicationHandler: SignageApplicationHandler,
  private val devicePolicyManagerHolder: DevicePolicyManagerHolder
) : UseCase<PackageInfo, String>() {

  override suspend fun run(params: String): Either<Failure, PackageInfo> {
    @Suppress("BlockingMethodInNonBlockingContext")
    val apkFilePath = signageApplicationHandler.getApkPathFromBuiltInApp()
    // A null path means no built-in APK is available, so the result is InstallError and nothing is
    // installed or deleted.
    if (apkFilePath == null) {
      return Either.Left(Failure.InstallError)
    }

    val appInfo = try {
      signageApplicationHandler.installSignageApplication(apkFilePath)
    } catch (e: PackageInstallException) {
      // The exception becomes a BaseFailure that carries its message, or a fixed fallback text
      // when the message is null.
      return Either.Left(Failure.BaseFailure(
        e.message ?: "Unable to install the built-in player."
      ))
    } finally {
      // This runs on success and on failure, including the early return from the catch, so the APK
      // file never outlives this call.
      File(apkFilePath).delete()
    }

    // Once the installation is completed, grant permissions.
    devicePolicyManagerHolder.grantPermissions(appInfo.packageName)
    // Permissions are granted only after a successful install, because a failed install has
    // already returned.
    return Either.Right(appInfo)
  }
}
