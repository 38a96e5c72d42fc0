/*
 * Normalises a raw server address, appends the application-links endpoint path and hands the fetch
 * to ApiDataSource, returning its Either result unchanged.
 */
package info.velnonor.device.service.api.usecase

import info.velnonor.device.service.api.ApiDataSource
import info.velnonor.device.service.api.appdata.SignageAppData
import info.velnonor.functional.Either
import info.velnonor.functional.Failure
import info.velnonor.functional.UseCase
import info.velnonor.wb_tools.ToolBox
import info.velnonor.wb_tools.UrlTool

import javax.inject.Inject

// a wrapper class for argument sanitisation (prepare url, ...) prior to passing control into loader classes
class FetchSignageAppData @Inject constructor(
    toolBox: ToolBox,
    private val apiDataSource: ApiDataSource
) : UseCase<SignageAppData, String>() {
    /**
     * Read from toolBox lazily, on the first run call.
     */
    private val urlTool: UrlTool by lazy { toolBox.urlTool }

    override suspend fun run(params: String): Either<Failure, SignageAppData> {
        // params is processed first, so the fixed suffix is appended to the normalised base
        // address.
        val url = urlTool.processRawUrl(params).plus("/public-api/properties/applicationLinks")

        return apiDataSource.fetchSignageAppData(url)
    }
}
