/*
 * Checks that a user-supplied server address points at a compatible server. UrlTool normalises the
 * address, a hello endpoint under it is requested, and the reply text must start and end with two
 * expected greeting fragments. An empty normalised address maps to EmptyServerUrl, a matching
 * reply maps to None, and any other outcome maps to InvalidServerUrl.
 */
package info.velnonor.device.service.api.usecase

import info.velnonor.device.service.api.ApiDataSource
import info.velnonor.functional.Either
import info.velnonor.functional.Failure
import info.velnonor.functional.UseCase
import info.velnonor.wb_tools.ToolBox
import info.velnonor.wb_tools.UrlTool
import javax.inject.Inject

class ValidateServerUrlUseCase @Inject constructor(
  toolBox: ToolBox,
  private val apiDataSource: ApiDataSource
) : UseCase<UseCase.None, String>() {

  /**
   * This is created on first use, so the ToolBox lookup happens only when run executes.
   */
  private val urlTool: UrlTool by lazy { toolBox.urlTool }

  override suspend fun run(params: String): Either<Failure, None> {
    val validatedServerUrl = urlTool.validateServerUrl(params)
    if (validatedServerUrl.isEmpty()) {
      return Either.Left(Failure.EmptyServerUrl)
    }

    // For example, a validated base of host/x produces host/x/public-api/device/helloServer.
    val helloUrl = "$validatedServerUrl/public-api/device/helloServer"
    val helloResponse = apiDataSource.checkServerUrl(helloUrl)

    // Only a Right value is read here; any other response leaves this null, which ends in
    // InvalidServerUrl.
    val helloMessage = helloResponse.rightOrNull

    // Both ends are matched separately, so the text between them may vary, but a reply that
    // matches only one end is rejected.
    if (helloMessage != null &&
        helloMessage.startsWith(SERVER_HELLO_MESSAGE_START) &&
        helloMessage.endsWith(SERVER_HELLO_MESSAGE_END)) {
      return Either.Right(None())
    } else {
      return Either.Left(Failure.InvalidServerUrl)
    }
  }

  companion object {
    private const val SERVER_HELLO_MESSAGE_START = "Hello device, I am an"
    private const val SERVER_HELLO_MESSAGE_END = "Velnonor Server!"
  }

}
