/*
 * Exception with no message that the settings handlers declare they may throw to stop permission
 * handling.
 */
package info.velnonor.device.service.permission

class AbortPermissionHandlingException : Exception()
