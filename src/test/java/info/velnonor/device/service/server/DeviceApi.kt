/*
 * The device's HTTP API as a client on the loopback sees it, served by the DeviceService that
 * this starts as the host would. Calls run on a background thread while the main looper turns,
 * since the handlers hand work to the main thread. close() destroys the service, freeing port 8080.
 */
package info.velnonor.device.service.server

import info.velnonor.device.service.TestDevice
import info.velnonor.device.service.service.DeviceService
import java.io.Closeable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric

class DeviceApi : Closeable {
    class Reply(val code: Int, val body: String, val headers: Headers)

    private val client = OkHttpClient.Builder().readTimeout(20, TimeUnit.SECONDS).build()
    private val service = Robolectric.buildService(DeviceService::class.java).create()

    fun call(path: String, body: RequestBody? = null, host: String? = null): Reply {
        val request = Request.Builder().url("http://127.0.0.1:8080$path").apply {
            body?.let { post(it) }
            host?.let { header("Host", it) }
        }.build()
        val reply = CompletableFuture.supplyAsync {
            client.newCall(request).execute().use { Reply(it.code, it.body!!.string(), it.headers) }
        }
        TestDevice.idleUntil(20_000) { reply.isDone }
        return reply.get()
    }

    fun post(path: String, json: String) = call(path, json.toRequestBody("application/json".toMediaType()))

    override fun close() {
        service.destroy()
        client.connectionPool.evictAll()
    }
}
