/*
 * The player applications the configuration dialog can install.
 */
package info.velnonor.device.service.activity.configuration

enum class AppType {
    VELNONOR,
}
