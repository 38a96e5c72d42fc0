/*
 * Flattened app description built by SignageAppDataEntity.toSignageAppData from the server
 * response.
 */
package info.velnonor.device.service.api.appdata

data class SignageAppData(
    val signageAppUrl: String,
    val signageAppPackageName: String,
    val signageAppVersion: String
)
