/*
 * Holds a shell command plus an optional remount prefix placed before it.
 */
package info.velnonor.wb_tools.shell

data class Command(
    var commandString: String,
    var remountPart: String = ""
) {
    fun get(): String {
        return "$remountPart $commandString"
    }
}
