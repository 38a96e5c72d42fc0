/*
 * Gson model of a server reply that carries only a status string.
 */
package info.velnonor.device.service.api.response

import com.google.gson.annotations.SerializedName

data class HelloServerResponse(
    @SerializedName("status")
    val status: String
)
