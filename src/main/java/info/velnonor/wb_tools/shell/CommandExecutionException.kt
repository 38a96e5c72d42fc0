/*
 * Signals a shell command that failed, timed out or could not be remounted.
 */
package info.velnonor.wb_tools.shell

class CommandExecutionException(message: String, cause: Throwable? = null) : Exception(message, cause)
