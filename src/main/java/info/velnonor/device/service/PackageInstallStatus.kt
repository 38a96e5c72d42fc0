/*
 * Installer outcome: a PackageInstaller status code plus the optional reported package name and
 * message.
 */
package info.velnonor.device.service

data class PackageInstallStatus(
    val status: Int,
    val packageName: String?,
    val message: String?,
)
