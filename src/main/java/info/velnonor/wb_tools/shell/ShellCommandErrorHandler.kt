/*
 * Decides, from a failed command's error text, whether the command should be retried with a
 * remount prefix. If so, it advances the prefix through a fixed chain: remount /system, then
 * remount root, then a busybox variant built from the live mount table, then an extended variant
 * covering system, product and vendor. The two generated prefixes are built lazily by root shell
 * queries through ShellProcess, so each costs a process only when the chain needs it. Once the
 * last step has been used, the next correction throws.
 */
package info.velnonor.wb_tools.shell

import info.velnonor.utils.extensions.empty
import java.util.regex.Matcher
import java.util.regex.Pattern

class ShellCommandErrorHandler {

    companion object {
        private const val BASE_REMOUNT_COMMAND = "mount -o rw,remount /system &&"
        private const val ROOT_REMOUNT_COMMAND = "mount -o rw,remount / &&"
    }

    /**
     * Lazy, so the root query runs at most once per handler and only when needed; the cached
     * string is also what getNextRemountCommand compares against.
     */
    private val busyBoxRemountCommand by lazy { createBusyBoxRemountCommand() }
    private val extendedRemountCommand by lazy { createExtendedRemountCommand() }

    /**
     * Used with find(), so a match anywhere in the error text counts, for example "can't create x:
     * Read-only file system".
     */
    private val readOnlyPattern = Pattern.compile("(Read-only|read-only|read only)")
    private val mountPattern = Pattern.compile("(mount: )")

    /**
     * Mutates and returns the same Command instance with its remountPart advanced one step.
     * Returns null when the text mentions neither read-only storage nor mount, meaning no retry.
     * Can throw CommandExecutionException once the chain is exhausted.
     */
    fun getCorrectedCommand(command: Command, errorReason: String): Command? {
        // Since we anyway mount the system as rw - if we get an Read-only file system error, then
        // we need to create new mount command and then try to execute the same command again
        return if (readOnlyPattern.matcher(errorReason).find() ||
            mountPattern.matcher(errorReason).find()
        ) {
            command.remountPart = getNextRemountCommand(command.remountPart)
            return command
        } else {
            null
        }
    }

    /**
     * The chain is "" to BASE to ROOT to busybox to extended, then a throw; a generated prefix that
     * came out empty is skipped, and a throw follows when none is left. Matching is by string
     * equality. Evaluating the later conditions forces the lazy prefixes, so an unrecognised
     * string runs both shell queries before "Unknown remount command!" is thrown.
     */
    private fun getNextRemountCommand(currentRemountCommand: String): String {
        return when {
            currentRemountCommand == "" -> BASE_REMOUNT_COMMAND
            currentRemountCommand == BASE_REMOUNT_COMMAND -> ROOT_REMOUNT_COMMAND
            currentRemountCommand == ROOT_REMOUNT_COMMAND -> busyBoxRemountCommand.ifEmpty { extendedRemountCommand }
            currentRemountCommand == busyBoxRemountCommand -> extendedRemountCommand
            currentRemountCommand == extendedRemountCommand ->
                throw CommandExecutionException("None of the remount commands are working on this device!")
            else -> throw CommandExecutionException("Unknown remount command!")
        }.ifEmpty { throw CommandExecutionException("None of the remount commands are working on this device!") }
    }

    /**
     * Adds one "mount -o remount,rw -t <group 3> <group 1> <group 2> && " clause per partition
     * whose output matches. The find() call here moves each matcher to its first match. Partitions
     * with no match are skipped, and with none the result is empty.
     */
    private fun createExtendedRemountCommand(): String {
        val systemPartition = findPartition("system")
        val productPartition = findPartition("product")
        val vendorPartition = findPartition("vendor")

        var remountCommand = String.empty
        if (systemPartition != null && systemPartition.find()) {
            remountCommand += "mount -o remount,rw -t ${systemPartition.group(3)} " +
                    "${systemPartition.group(1)} ${systemPartition.group(2)} && "
        }

        if (productPartition != null && productPartition.find()) {
            remountCommand += "mount -o remount,rw -t ${productPartition.group(3)} " +
                    "${productPartition.group(1)} ${productPartition.group(2)} && "
        }

        if (vendorPartition != null && vendorPartition.find()) {
            remountCommand += "mount -o remount,rw -t ${vendorPartition.group(3)} " +
                    "${vendorPartition.group(1)} ${vendorPartition.group(2)} && "
        }

        return remountCommand
    }

    /**
     * Reads the first grep output line. Group 1 becomes the device and group 2 the type in the
     * busybox clause. If nothing matches, the result stays empty.
     */
    private fun createBusyBoxRemountCommand(): String {
        var resString = ""
        ShellProcess(Command("mount | grep /system"))
            .setAsRoot(true)
            .setInputStreamCallback {
                val matcher = Pattern.compile("(\\S+) .* (\\w+)").matcher(it.firstOrNull().orEmpty())
                if (matcher.find()) {
                    resString =
                        "busybox mount -o remount,rw -t ${matcher.group(2)} ${matcher.group(1)} /system && "
                }
            }.execute()

        return resString
    }

    /**
     * Returns a Matcher that has not yet been searched, so the caller must call find() before
     * reading groups. The result is null only if execute finished without running the callback.
     * grep -m 1 keeps just the first matching line.
     */
    private fun findPartition(path: String): Matcher? {
        var matcher: Matcher? = null
        ShellProcess(Command("mount | grep -m 1 $path"))
            .setAsRoot(true)
            .setInputStreamCallback {
                val pattern = Pattern.compile("(\\S*) .* (.*) .* (\\w+)")
                matcher = pattern.matcher(it.joinToString())
            }.execute()

        return matcher
    }
}
