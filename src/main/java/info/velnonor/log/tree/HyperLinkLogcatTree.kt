/*
 * Logs to logcat while tallying INFO, WARN and ERROR-or-ASSERT records in counters that reset
 * whenever they are read.
 */
package info.velnonor.log.tree

import info.velnonor.log.BaseDebugTree
import info.velnonor.log.Logging
import info.velnonor.log.Priority

public class HyperLinkLogcatTree(showMethodName: Boolean = true) : BaseDebugTree(showMethodName) {
    private var counterInfo = 0
    private var counterWarn = 0
    private var counterError = 0

    /**
     * Read-and-clear: returns the count and sets it to 0.
     */
    public fun getCounterInfo(): Int = counterInfo.also { counterInfo = 0 }
    public fun getCounterWarn(): Int = counterWarn.also { counterWarn = 0 }
    public fun getCounterError(): Int = counterError.also { counterError = 0 }

    public fun getAllLogCounters(): Triple<Int, Int, Int> =
        Triple(getCounterInfo(), getCounterWarn(), getCounterError())

    public override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        when (priority) {
            // getCounterInfo clears the field and returns the old value, so the assignment stores
            // old + 1: a count of 3 becomes 4.
            Priority.INFO.ordinal -> counterInfo = getCounterInfo() + 1
            Priority.WARN.ordinal -> counterWarn = getCounterWarn() + 1
            Priority.ERROR.ordinal, Priority.ASSERT.ordinal -> counterError = getCounterError() + 1
            else -> { /* No counter */
            }
        }
        // Counters are updated before this debug filter runs.
        if (!Logging.isDebugEnabled && priority < Priority.INFO.priority) return
        super.log(priority, tag, message, t)
    }
}
