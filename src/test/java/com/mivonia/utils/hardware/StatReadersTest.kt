/*
 * Statistics readers: CpuStatReader on this machine's /proc and /sys, off the main
 * thread as it requires; NetworkTrafficStatReader against Robolectric's traffic counters,
 * which know no per-app traffic; UserInteractionStatReader.
 */
package com.mivonia.utils.hardware

import android.os.Build
import com.mivonia.utils.hardware.statistics.CpuStatReader
import com.mivonia.utils.hardware.statistics.NetworkTrafficStatReader
import com.mivonia.utils.hardware.statistics.UserInteractionStatReader
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowTrafficStats

/**
 * These tests use the real kernel files of the machine running them, so their expected values are
 * computed from the same files.
 */
@RunWith(RobolectricTestRunner::class)
class StatReadersTest {

    @Test
    fun cpuFiguresComeFromTheKernel() {
        // getCpuUsage returns null on the main thread (see the last assertion), so both CPU
        // readings run on this single worker thread.
        val executor = Executors.newSingleThreadExecutor()
        try {
            val usages = executor.submit(Callable {
                // The first reading sets a baseline, and its result is discarded.
                CpuStatReader.getCpuUsage()
                (1..200_000).sumOf { it.toLong() * it }
                CpuStatReader.getCpuUsage()
            }).get()
            // A usage figure is a percentage. The message shows the value if the check fails.
            assertTrue("$usages", usages!! in 0L..100L)
            // Core 0 is the aggregate line alone, not every line that starts with "cpu".
            val aggregate = executor.submit(Callable { CpuStatReader().parseProcStat(0, 1).get(-1) }).get()
            // The entry stored under -1 prints with a leading "Sum".
            assertTrue("$aggregate", aggregate.toString().startsWith("Sum"))
        } finally {
            // Shutting down in finally stops the worker thread even when an assertion fails.
            executor.shutdown()
        }
        assertNull("refused on the main thread", CpuStatReader.getCpuUsage())

        // matches needs the whole name, so cpu0 and cpu12 are counted while cpufreq and cpuidle
        // are not.
        val cores = File("/sys/devices/system/cpu").list()!!.count { it.matches(Regex("cpu\\d+")) }
        assertEquals(cores, CpuStatReader.getTotalCpuCores())
        assertTrue(CpuStatReader.getCpuDescription().startsWith(Build.SUPPORTED_ABIS[0]))
        val thermal = File("/sys/class/thermal/thermal_zone0/temp")
        // The thermal zone reports millidegrees Celsius, so 45000 is expected as 45. Without the
        // file, null is expected.
        assertEquals(if (thermal.exists()) thermal.readText().trim().toLong() / 1000 else null, CpuStatReader.getCpuTemperature())

        // The shadow's pid is set to the real JVM process, which always runs more than one thread.
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        assertTrue(CpuStatReader.getNumberOfThreadsStartedByApp()!! > 1)
    }

    @Test
    fun trafficIsCountedSinceTheLastRead() {
        ShadowTrafficStats.setTotalRxBytes(1_000)
        ShadowTrafficStats.setTotalTxBytes(2_000)
        // These first reads set the baseline the next deltas are taken from, and their results are
        // discarded.
        NetworkTrafficStatReader.getSystemRx()
        NetworkTrafficStatReader.getSystemTx()
        ShadowTrafficStats.setTotalRxBytes(1_600)
        ShadowTrafficStats.setTotalTxBytes(2_050)
        // Each result is the change since the previous read: 1600 - 1000 = 600 received and 2050 -
        // 2000 = 50 sent.
        assertEquals(600L, NetworkTrafficStatReader.getSystemRx())
        assertEquals(50L, NetworkTrafficStatReader.getSystemTx())
        // A second read with no new traffic gives 0.
        assertEquals(0L, NetworkTrafficStatReader.getSystemRx())
        // Robolectric has no per-app counters, so both app figures are null.
        assertNull(NetworkTrafficStatReader.getAppRx())
        assertNull(NetworkTrafficStatReader.getAppTx())
    }

    @Test
    fun interactionCountResetsOnRead() {
        // The counter is shared state that outlives a single test, so it is reset before counting.
        UserInteractionStatReader.setUserInteractionCount(0)
        repeat(3) { UserInteractionStatReader.increaseUserInteractionCount() }
        assertEquals(3, UserInteractionStatReader.getUserInteractionCount())
        // Reading the count also resets it, so an immediate second read gives 0.
        assertEquals(0, UserInteractionStatReader.getUserInteractionCount())
    }
}
