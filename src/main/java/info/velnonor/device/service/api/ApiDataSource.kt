/*
 * Wraps the DeviceServiceApi calls. Each method runs the blocking execute() on Dispatchers.IO and
 * turns the result into an Either. A non-success HTTP status or a missing body becomes
 * ServerError. Any exception thrown is logged and becomes NetworkConnection. On success the method
 * returns the payload.
 */
package info.velnonor.device.service.api

import info.velnonor.device.service.api.appdata.SignageAppData
import info.velnonor.device.service.api.appdata.SignageAppDataEntity
import info.velnonor.device.service.api.response.HelloServerResponse
import info.velnonor.functional.Either
import info.velnonor.functional.Failure

import java.io.InputStream

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

import retrofit2.Retrofit

import timber.log.Timber

class ApiDataSource @Inject constructor(
    retrofit: Retrofit
) {
    /**
     * The Retrofit proxy is created on first use, not when this object is constructed.
     */
    private val deviceServiceApi: DeviceServiceApi by lazy {
        retrofit.create(DeviceServiceApi::class.java)
    }

    /**
     * The status string from the hello response is returned without being checked here.
     */
    suspend fun checkServerUrl(serverUrl: String): Either<Failure, String> = withContext(Dispatchers.IO) {
        try {
            val request = deviceServiceApi.helloServer(serverUrl)
            val response = request.execute()

            val helloServerResponse: HelloServerResponse? = when (response.isSuccessful) {
                true -> response.body()
                false -> null
            }

            if (helloServerResponse == null) {
                Either.Left(Failure.ServerError)
            } else {
                Either.Right(helloServerResponse.status)
            }
        } catch (throwable: Throwable) {
            Timber.e(throwable)
            Either.Left(Failure.NetworkConnection)
        }
    }

    suspend fun fetchSignageAppData(serverUrl: String): Either<Failure, SignageAppData> =
        withContext(Dispatchers.IO) {
            try {
                val request = deviceServiceApi.fetchSignageAppData(serverUrl)
                val response = request.execute()

                val signageAppDataEntity: SignageAppDataEntity? = when (response.isSuccessful) {
                    true -> response.body()
                    false -> null
                }

                if (signageAppDataEntity == null) {
                    Either.Left(Failure.ServerError)
                } else {
                    // The response entity is converted to the domain model before it is returned.
                    Either.Right(signageAppDataEntity.toSignageAppData())
                }
            } catch (throwable: Throwable) {
                Timber.e(throwable)
                Either.Left(Failure.NetworkConnection)
            }
        }

    suspend fun downloadSignageApp(appUrl: String): Either<Failure, InputStream> =
        withContext(Dispatchers.IO) {
            try {
                val request = deviceServiceApi.downloadSignageApp(appUrl)
                val response = request.execute()

                val responseBody: ResponseBody? = when (response.isSuccessful) {
                    true -> response.body()
                    false -> null
                }

                // The stream is handed back still open. The caller must read it fully and close
                // it, because a streamed body holds the connection until it is closed.
                val inputStream = responseBody?.byteStream()

                if (inputStream == null) {
                    Either.Left(Failure.ServerError)
                } else {
                    Either.Right(inputStream)
                }
            } catch (throwable: Throwable) {
                Timber.e(throwable)
                Either.Left(Failure.NetworkConnection)
            }
        }
}
