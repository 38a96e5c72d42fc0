/*
 * Handles the start-application action. It reads a JSON body into StartApplicationEntity and runs
 * the start-application use case with its package name and timeout. It answers 200 OK when the
 * result succeeds and 404 Not Found on any failure.
 */
package info.velnonor.device.service.server.route.action

import info.velnonor.device.service.server.usecase.ServerUseCaseFactory
import info.velnonor.device.service.server.usecase.StartApplicationUseCase
import info.velnonor.utils.extensions.empty
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import javax.inject.Inject
import timber.log.Timber

class ActionRouteFactory @Inject constructor(
    private val serverUseCaseFactory: ServerUseCaseFactory
) {

    suspend fun startApplication(context: PipelineContext<Unit, ApplicationCall>) {
        if (Timber.treeCount > 0) {
            Timber.i("Start application called!")
        }

        // This is converted by the Gson content negotiation installed in HttpServer, and a body
        // that cannot be converted makes receive throw before the use case runs.
        val params = context.call.receive<StartApplicationEntity>()

        val useCaseResult = serverUseCaseFactory.getStartApplicationUseCase().execute(
            StartApplicationUseCase.Params(
                packageName = params.packageName ?: String.empty,
                timeOut = params.timeout,
            )
        )

        if (useCaseResult.isSuccess) {
            context.call.respond(HttpStatusCode.OK)
        } else {
            context.call.respond(HttpStatusCode.NotFound)
        }
    }

}
