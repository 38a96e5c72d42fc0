/*
 * Download arguments; advertised fields default to empty strings, and the expected package and
 * previous version default to null.
 */
package info.velnonor.device.service.api.usecase

data class DownloadAppUseCaseParams(
    val serverUrl: String,
    val appUrl: String,
    val advertisedPackageName: String = "",
    val advertisedVersion: String = "",
    val expectedPackageName: String? = null,
    val previousVersion: String? = null
)
