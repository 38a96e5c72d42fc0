/*
 * Retrofit interface whose GET calls each take their full address at call time through @Url.
 */
package info.velnonor.device.service.api

import info.velnonor.device.service.api.appdata.SignageAppDataEntity
import info.velnonor.device.service.api.response.HelloServerResponse

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DeviceServiceApi {

    @GET
    fun helloServer(@Url url: String): Call<HelloServerResponse>

    @GET
    fun fetchSignageAppData(@Url url: String): Call<SignageAppDataEntity>

    @Streaming
    @GET
    fun downloadSignageApp(@Url appUrl: String): Call<ResponseBody>
}
