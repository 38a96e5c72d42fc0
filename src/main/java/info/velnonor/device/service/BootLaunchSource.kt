/*
 * Names the two boot-launch triggers, pairing each intent action string with the label used in
 * logs.
 */
package info.velnonor.device.service

enum class BootLaunchSource(
    val action: String,
    val logName: String,
) {
    SONY_INITIAL_APP(
        action = "info.velnonor.device.service.SONY_INITIAL_APP",
        logName = "Initial App",
    ),
    BOOT_COMPLETED(
        action = "info.velnonor.device.service.BOOT_COMPLETED",
        logName = "BOOT_COMPLETED",
    ),
}
