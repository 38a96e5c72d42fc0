/*
 * Forwards each record that passes the debug filter to a LogObservable, with the raw tag and a
 * label derived from it.
 */
package info.velnonor.log.tree

import info.velnonor.log.BaseTree
import info.velnonor.log.Label
import info.velnonor.log.LogObservable
import info.velnonor.log.LogRecord
import info.velnonor.log.Logging
import info.velnonor.log.Priority

public class LogProviderTree(private val logObservable: LogObservable) : BaseTree() {

    public override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (!Logging.isDebugEnabled && priority < Priority.INFO.priority) return
        // Tags matching no label map to Label.NONE.
        val label = Label.labelOrNull(tag) ?: Label.NONE
        logObservable.notifyOnLogObtained(LogRecord(Logging.formatLogTime(), tag, priority, message, label))
    }
}
