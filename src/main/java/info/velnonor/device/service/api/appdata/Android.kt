/*
 * Gson model of the "android" section of the application-links response; packageName and
 * downloadedApplications may be absent, so both are nullable.
 */
package info.velnonor.device.service.api.appdata

import com.google.gson.annotations.SerializedName

data class Android(
    @SerializedName("activeVersion")
    val activeVersion: String,
    @SerializedName("packageName")
    val packageName: String?,
    @SerializedName("downloadedApplications")
    val downloadedApplications: List<DownloadedApplication>?,
    @SerializedName("url")
    val url: String
)
