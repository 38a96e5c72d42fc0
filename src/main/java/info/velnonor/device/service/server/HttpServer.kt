/*
 * Runs an embedded Netty HTTP server on port 8080, with its routes built from the injected
 * RouteFactory. The engine is created when the object is constructed, but it only listens after
 * start(). stop() shuts it down at once and then cancels coroutines launched in this scope. Each
 * call passes a loopback-marking interceptor, then Gson content negotiation, then routing.
 */
package info.velnonor.device.service.server

import info.velnonor.device.service.di.AppScope
import info.velnonor.device.service.server.route.RouteFactory
import info.velnonor.device.service.server.route.wbRouting
import io.ktor.serialization.gson.gson
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationCall
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import java.net.InetSocketAddress
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlin.coroutines.CoroutineContext
import timber.log.Timber

@AppScope
class HttpServer @Inject constructor(
    private val routeFactory: RouteFactory
) : CoroutineScope {

    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling its siblings, so stop()
     * can still cancel them.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob()

    /**
     * This is safe in an initializer because routeFactory is a constructor property, so it is
     * already set when this runs.
     */
    private val server = createServer()

    fun start() {
        if (Timber.treeCount > 0) {
            Timber.i("Device API server started!")
        }
        // Passing false makes start return at once instead of blocking the calling thread.
        server.start(false)
    }

    fun stop() {
        if (Timber.treeCount > 0) {
            Timber.i("Device API server stopped!")
        }
        // A zero grace period and zero timeout mean requests still in flight are not waited for.
        server.stop(0, 0)
        coroutineContext.cancelChildren()
    }

    private fun createServer(): NettyApplicationEngine {
        return embeddedServer(Netty, HTTP_PORT) {
            // Tags calls whose remote peer is a loopback address
            intercept(ApplicationCallPipeline.Plugins) {
                // The Plugins phase runs before routing, so handlers can read the LoopbackPeer
                // attribute.
                val nettyApplicationCall = context as? NettyApplicationCall
                val remoteAddress = nettyApplicationCall?.context?.channel()?.remoteAddress() as? InetSocketAddress
                if (remoteAddress?.address?.isLoopbackAddress == true) {
                    context.attributes.put(LoopbackPeer, Unit)
                }
            }

            install(ContentNegotiation) {
                gson()
            }

            wbRouting(routeFactory)
        }
    }

    companion object {
        private const val HTTP_PORT = 8080

    }

}
