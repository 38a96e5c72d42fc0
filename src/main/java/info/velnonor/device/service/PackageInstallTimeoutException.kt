/*
 * Timeout failure raised when no result arrives; status stays null, since none was received.
 */
package info.velnonor.device.service

class PackageInstallTimeoutException(
    sessionId: Int,
    packageName: String,
    timeoutMillis: Long,
) : PackageInstallException(
    message = "Installation timed out after $timeoutMillis ms for $packageName.",
    sessionId = sessionId,
)
