/*
 * Base install failure, optionally carrying the installer session id and status code.
 */
package info.velnonor.device.service

open class PackageInstallException(
    message: String,
    public val sessionId: Int? = null,
    public val status: Int? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
