/*
 * Sends log records out to registered listeners and remembers the latest one. The listener set is
 * backed by a ConcurrentHashMap, so adding or removing a listener during a notification does not
 * throw.
 */
package info.velnonor.log

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class LogObservable {
    interface Listener {
        fun onLogObtained(logRecord: LogRecord)
    }

    /**
     * Only the most recent record is kept.
     */
    private var logRecord: LogRecord? = null
    private val listeners by lazy {
        Collections.newSetFromMap(ConcurrentHashMap<Listener, Boolean>(1))
    }

    private fun notify(block: (Listener) -> Unit) {
        listeners.forEach { block(it) }
    }

    fun notifyOnLogObtained(logRecord: LogRecord) {
        this.logRecord = logRecord
        notify { it.onLogObtained(logRecord) }
    }

    fun registerListener(listener: Listener) {
        listeners.add(listener)
        // A listener that registers after a record was posted gets that latest record right away.
        logRecord?.let { listener.onLogObtained(it) }
    }

    fun unregisterListener(listener: Listener) {
        listeners.remove(listener)
    }
}
