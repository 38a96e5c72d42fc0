/*
 * The body of a settings request: {"value": ...}.
 */
package info.velnonor.device.service.server.route.settings

data class SettingsValueEntity(val value: Any)
