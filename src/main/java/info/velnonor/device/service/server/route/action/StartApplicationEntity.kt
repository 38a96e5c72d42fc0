/*
 * Carries an optional package name and a Long timeout together as one value.
 */
package info.velnonor.device.service.server.route.action

internal data class StartApplicationEntity(val packageName: String?, val timeout: Long)
