/*
 * Defines a restartable inactivity countdown: callers set the timeout in milliseconds, register
 * observers, then start, refresh or stop it, and observers get a suspending callback on expiry.
 */
package info.velnonor.device.service.useractivity

import info.velnonor.utils.observable.IObservable

/**
 * Watches a timeout and notifies its observers when it elapses.
 *
 */
interface TimeoutWatcher : IObservable<TimeoutWatcher.Observer> {

    /**
     * Timeout in milliseconds
     */
    var timeout: Long

    /**
     * Refresh
     */
    fun refresh()

    /**
     * Start the detection
     */
    fun start()

    /**
     * Stop the detection
     */
    fun stop()

    /**
     * Observer
     *
     */
    interface Observer {
        suspend fun onFinishTimeout()
    }
}
