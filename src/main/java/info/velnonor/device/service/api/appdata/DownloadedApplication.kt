/*
 * Gson model for one downloaded application entry, holding only its package name.
 */
package info.velnonor.device.service.api.appdata

import com.google.gson.annotations.SerializedName

data class DownloadedApplication(
    @SerializedName("packageName")
    val packageName: String
)
