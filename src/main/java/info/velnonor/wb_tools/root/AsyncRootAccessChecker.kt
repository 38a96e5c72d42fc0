/*
 * Coalesces concurrent root checks into one lazily started async probe that runs on the given
 * scope and dispatcher. Callers share the Deferred held in inFlight under lock, and a completion
 * handler clears it so the first call after completion starts a fresh probe. Probe exceptions
 * other than cancellation go to reportFailure and become false.
 */
package info.velnonor.wb_tools.root

import com.mivonia.utils.shell.RootAccessProbe
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Runs the caller-provided root probe once for concurrent checks.
 */
class AsyncRootAccessChecker(
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val probe: () -> Boolean = RootAccessProbe::hasRootAccess,
    private val reportFailure: (Throwable) -> Unit = ::logUnexpectedRootFailure
) {
    private val lock = Any()

    private var inFlight: Deferred<Boolean>? = null

    /**
     * Starts one probe for [scope] and lets callers await it with their own cancellation.
     */
    suspend fun hasRootAccess(): Boolean {
        // Fail fast for the caller while the probe itself survives their cancellation.
        currentCoroutineContext().ensureActive()

        // Under the lock, an unfinished probe is reused; otherwise a LAZY one is created and
        // registered before any probe code can run.
        val rootProbe = synchronized(lock) {
            inFlight
                ?.takeIf { it.isCompleted.not() }
                ?: scope.async(dispatcher, start = CoroutineStart.LAZY) {
                    try {
                        probe()
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (failure: Throwable) {
                        reportFailure(failure)
                        false
                    }
                }.also { rootProbe ->
                    inFlight = rootProbe
                    rootProbe.invokeOnCompletion {
                        synchronized(lock) {
                            // The identity check keeps a late completion from clearing a newer
                            // probe that has already replaced this one.
                            if (inFlight === rootProbe) {
                                inFlight = null
                            }
                        }
                    }
                }
        }
        rootProbe.start()

        // Cancelling this caller only abandons its own await, because the probe belongs to scope
        // and keeps running for other callers.
        return rootProbe.await()
    }
}
