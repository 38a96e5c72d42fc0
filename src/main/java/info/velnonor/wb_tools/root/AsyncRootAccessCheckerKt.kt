/*
 * Reports failures from the default root probe, preferring Timber and writing to stderr only when
 * Timber throws.
 */
@file:JvmName("AsyncRootAccessCheckerKt")

package info.velnonor.wb_tools.root

import timber.log.Timber

private const val UNEXPECTED_FAILURE_MESSAGE = "Root access probe failed unexpectedly"

/**
 * Logs unexpected root-probe failures through Timber, falling back to stderr if logging fails.
 */
fun logUnexpectedRootFailure(failure: Throwable) {
    try {
        // With no planted trees the warning is dropped silently, since the fallback below is
        // reached only by a RuntimeException from Timber.
        if (Timber.treeCount > 0) {
            Timber.w(failure, UNEXPECTED_FAILURE_MESSAGE)
            return
        }
    } catch (loggingFailure: RuntimeException) {
        // Root probing must continue to report false even if all configured loggers fail.
        try {
            System.err.println(UNEXPECTED_FAILURE_MESSAGE)
            // The original failure is printed before the logging failure, so both stack traces
            // reach stderr.
            failure.printStackTrace(System.err)
            System.err.println("Root access probe warning could not be logged")
            loggingFailure.printStackTrace(System.err)
        } catch (_: RuntimeException) {
            // Keep root access negative even when every diagnostic destination rejects the warning.
        }
    }
}
