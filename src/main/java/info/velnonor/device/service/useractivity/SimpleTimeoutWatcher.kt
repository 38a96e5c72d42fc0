/*
 * Runs a countdown coroutine in its own scope and notifies every registered observer when it
 * expires. Refresh restarts the countdown from zero and stop cancels it.
 */
package info.velnonor.device.service.useractivity

import info.velnonor.utils.observable.IObservable
import info.velnonor.utils.observable.IObservableObject
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * [TimeoutWatcher] that notifies its observers once [timeout] has elapsed after [start].
 */
class SimpleTimeoutWatcher(
    private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val observable: IObservableObject<TimeoutWatcher.Observer> = IObservableObject.create(),
) : IObservable<TimeoutWatcher.Observer> by observable, TimeoutWatcher, CoroutineScope {

    companion object {
        const val DEFAULT_TIMEOUT = 30_000L
    }

    override var timeout: Long = DEFAULT_TIMEOUT

    private var job: Job? = null

    private val parentJob by lazy { SupervisorJob() }

    override val coroutineContext: CoroutineContext
        get() = parentJob + coroutineDispatcher

    override fun refresh() {
        stop()
        start()
    }

    override fun start() {
        // With no observers there is no one to notify, so nothing is launched; observers must be
        // added before start.
        if(observable.getObservers().isEmpty())
            return

        // The job is kept so stop can cancel the pending delay; with timeout 30_000 and a refresh
        // at 10 s, observers fire at 40 s.
        job = launch {
            delay(timeout)

            // each observer is notified in its own coroutine
            observable.notifyObservers {
                // These coroutines use the job's own context, so they are its children and a stop
                // cancels them too.
                CoroutineScope(coroutineContext).launch {
                    it.onFinishTimeout()
                }
            }
        }
    }

    override fun stop() {
        job?.cancel()
        job = null
    }
}
