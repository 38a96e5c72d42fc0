/*
 * Wraps the parsed response and flattens it into SignageAppData, picking the package name through
 * a chain of fallbacks.
 */
package info.velnonor.device.service.api.appdata

import com.google.gson.annotations.SerializedName

data class SignageAppDataEntity(
    @SerializedName("android")
    val android: Android
) {
    fun toSignageAppData(): SignageAppData {
        return SignageAppData(
            signageAppUrl = android.url,
            signageAppPackageName = android.packageName
                .let {
                    // A blank name counts as absent, so "  " falls through to the first downloaded
                    // application's name, else "".
                    if (it?.isBlank() == true) null else it
                }
                ?: android.downloadedApplications?.firstOrNull()?.packageName
                ?: "",
            signageAppVersion = android.activeVersion
        )
    }
}
