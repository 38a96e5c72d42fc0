/*
 * Holds one process-wide AsyncRootAccessChecker whose scope outlives any caller, so shared probes
 * run to completion.
 */
package info.velnonor.wb_tools.root

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Process-scoped checker that probes root access on the IO dispatcher.
 */
object ProcessRootAccessChecker {
    val checker = run {
        // SupervisorJob keeps one failed probe from cancelling the scope and every later probe.
        val processScope = CoroutineScope(
            SupervisorJob() +
                Dispatchers.IO +
                CoroutineExceptionHandler { _, failure -> logUnexpectedRootFailure(failure) }
        )

        AsyncRootAccessChecker(scope = processScope)
    }
}
