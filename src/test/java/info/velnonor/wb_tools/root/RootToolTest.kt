/*
 * Tests how RootTool asks AsyncRootAccessChecker for root. Calls made while a probe is running
 * share that probe's result, a call after it finishes starts a new probe, and a probe that throws
 * counts as no root and is passed to reportFailure. The checker runs probes in the scope it is
 * given, and each test cancels that scope when done.
 */
package info.velnonor.wb_tools.root

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RootToolTest {
    @Test
    fun twoCallsShareOneProbe() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val calls = AtomicInteger()
        // Holds the probe open so the second call arrives while the first probe is still running.
        val release = CountDownLatch(1)
        val tool = RootTool(AsyncRootAccessChecker(scope, probe = {
            calls.incrementAndGet()
            release.await(5, TimeUnit.SECONDS)
        }))
        try {
            runBlocking {
                // UNDISPATCHED runs each call up to its first suspension straight away, so both
                // are waiting on the probe before the release.
                val first = async(start = CoroutineStart.UNDISPATCHED) { tool.hasRootAccess() }
                val second = async(start = CoroutineStart.UNDISPATCHED) { tool.hasRootAccess() }
                release.countDown()
                assertTrue(first.await() && second.await())
                // One probe served both calls.
                assertEquals(1, calls.get())
                // A call after the probe finished asks again.
                assertTrue(tool.hasRootAccess())
                assertEquals(2, calls.get())
            }
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun failingProbeIsReportedAsNoRoot() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val reported = mutableListOf<Throwable>()
        // The thrown exception is handed to reportFailure rather than propagating.
        val checker = AsyncRootAccessChecker(scope, probe = { throw IllegalStateException("no su") }, reportFailure = { reported += it })
        try {
            assertFalse(runBlocking { RootTool(checker).hasRootAccess() })
            assertEquals("no su", reported.single().message)
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun defaultToolProbesThroughSu() {
        // The process-wide checker and the property ask the same su; they agree.
        val tool = RootTool()
        assertEquals(tool.isRooted, runBlocking { tool.hasRootAccess() })
    }
}
