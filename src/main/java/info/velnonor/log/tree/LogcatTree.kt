/*
 * Logs to logcat with a file, method and line tag, keeping running totals of INFO, WARN and
 * ERROR-or-ASSERT records.
 */
package info.velnonor.log.tree

import info.velnonor.log.Logging
import info.velnonor.log.Priority
import timber.log.Timber

public class LogcatTree : Timber.DebugTree() {
    /**
     * Totals are cumulative; this class never resets them.
     */
    var counterInfo = 0
        private set
    var counterWarn = 0
        private set
    var counterError = 0
        private set

    public override fun createStackElementTag(element: StackTraceElement): String? =
        "[C:${element.fileName}] [M:${element.methodName}()] [L:${element.lineNumber}]"

    fun getAllLogCounters(): Triple<Int, Int, Int> =
        Triple(counterInfo, counterWarn, counterError)

    public override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Counted priorities are always passed on; any other priority is dropped when debug is
        // off.
        when (priority) {
            Priority.ERROR.ordinal, Priority.ASSERT.ordinal -> counterError++
            Priority.WARN.ordinal -> counterWarn++
            Priority.INFO.ordinal -> counterInfo++
            else -> if (!Logging.isDebugEnabled) return
        }
        super.log(priority, tag, message, t)
    }
}
