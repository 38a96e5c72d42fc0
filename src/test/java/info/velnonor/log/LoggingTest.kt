/*
 * Checks the Logging facade through Timber under Robolectric. Each test starts from a fresh
 * initialize that writes to e.log with the prefix TEST, and tearDown destroys it so trees,
 * counters and listeners do not leak into the next test. Timber calls reach the planted trees,
 * which append lines to a file under filesDir/logs, count INFO, WARN and ERROR-or-ASSERT records,
 * and pass records to registered listeners. Debug and verbose calls show up in none of these
 * checks. Logger wraps the same path and builds its message lambdas only while trees are planted.
 */
package info.velnonor.log

import android.util.Log
import info.velnonor.device.service.TestDevice
import info.velnonor.log.tree.LogcatTree
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    /**
     * A getter, so each use reads the current Robolectric application instead of one captured when
     * the test object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Keeps every record a listener receives, in arrival order, so tests can compare messages,
     * tags, labels and priorities.
     */
    private class Recorder : LogObservable.Listener {
        val records = mutableListOf<LogRecord>()
        override fun onLogObtained(logRecord: LogRecord) {
            records += logRecord
        }
    }

    @Before
    fun setUp() {
        Logging.destroy() // the application's onCreate has already initialized
        // e.log names the file under filesDir/logs, and TEST becomes the bracketed [TEST] prefix
        // on every written line.
        Logging.initialize(app, true, "e.log", "TEST")
    }

    @After
    fun tearDown() = Logging.destroy()

    @Test
    fun initializeWritesTimberLinesToTheLogFileAndDestroyUproots() {
        Logging.initialize(app, false, "other.log") // ignored while trees are planted
        // The three trees all come from the initialize in setUp.
        assertEquals(3, Timber.treeCount)
        Timber.i("hello")
        // Debug priority; the assertions below check that it never reaches the file.
        Timber.d("hidden")
        Timber.tag("NET").w("last")
        val file = File(app.filesDir, "logs/e.log")
        assertEquals(file.absolutePath, Logging.getFilePath())
        // The file is written off the test thread, so the test waits until the last line, with its
        // tab and newline, has landed before reading.
        TestDevice.idleUntil { file.readText().contains("\tlast\n") }
        val lines = file.readLines()
        // Each line is a UTC timestamp, the priority name, the prefix tags and the message,
        // separated by tabs; a Timber tag becomes a second bracketed tag after the prefix, joined
        // by a space.
        val time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d UTC"
        assertTrue(lines.any { Regex("$time\tINFO\t\\[TEST]\thello").matches(it) })
        assertTrue(lines.any { Regex("$time\tWARN\t\\[TEST] \\[NET]\tlast").matches(it) })
        assertFalse(lines.any { it.endsWith("hidden") })

        Logging.destroy()
        // destroy uproots every tree and also resets the counters.
        assertEquals(0, Timber.treeCount)
        assertEquals(0, Logging.numberOfInfoLogs)
    }

    @Test
    fun countersCountByPriorityAndClearOnRead() {
        Timber.i("a")
        Timber.log(Log.INFO, "b")
        Timber.w("c")
        Timber.e("d")
        Timber.wtf("e")
        Timber.d("f")
        Timber.v("g")
        // INFO counts both i and log(INFO); ERROR counts e and wtf together, giving 2; d and v
        // count nowhere.
        assertEquals(2, Logging.numberOfInfoLogs)
        assertEquals(1, Logging.numberOfWarnLogs)
        assertEquals(2, Logging.numberOfErrorLogs)
        // Reading a counter clears it, so a second read gives 0.
        assertEquals(0, Logging.numberOfInfoLogs)
        assertEquals(0, Logging.numberOfErrorLogs)

        // With Logging gone, a lone LogcatTree keeps its own counters and writes through
        // android.util.Log, which ShadowLog captures.
        Logging.destroy()
        val tree = LogcatTree()
        Timber.plant(tree)
        ShadowLog.clear()
        Timber.i("info")
        Timber.w("warn")
        Timber.e("error")
        Timber.wtf("assert")
        Timber.d("debug")
        // The triple is info, warn and error plus assert. The unchanged second read shows that
        // this tree's counters are not cleared on read, unlike Logging's.
        assertEquals(Triple(1, 1, 2), tree.getAllLogCounters())
        assertEquals(Triple(1, 1, 2), tree.getAllLogCounters())
        val logs = ShadowLog.getLogs()
        // The debug line is not passed on to logcat.
        assertEquals(listOf("info", "warn", "error", "assert"), logs.map { it.msg })
        // The logcat tag names the calling file, method and line, so the line-number part is left
        // open.
        assertTrue(logs[0].tag.startsWith("[C:LoggingTest.kt] [M:countersCountByPriorityAndClearOnRead()] [L:"))
    }

    @Test
    fun registeredListenerGetsRecordsUntilUnregistered() {
        val a = Recorder()
        val b = Recorder()
        Timber.tag("SYNC").i("one")
        // Registered after "one" was logged, a listener still receives it, so earlier records are
        // replayed on registration.
        Logging.registerLogListener(a)
        Logging.registerLogListener(b)
        try {
            assertEquals(listOf("one"), a.records.map { it.message })
            assertEquals(a.records, b.records)
            assertEquals("SYNC", a.records[0].tag)
            // The SYNC tag maps to the matching Label; the untagged record below gets Label.NONE.
            assertEquals(Label.SYNC, a.records[0].label)
            assertEquals(Log.INFO, a.records[0].priority)

            Timber.w("two")
            Timber.d("hidden")
            Logging.unregisterLogListener(a)
            Timber.e("three")
            // a stopped receiving once unregistered, and the debug line reached neither listener.
            assertEquals(listOf("one", "two"), a.records.map { it.message })
            assertEquals(listOf("one", "two", "three"), b.records.map { it.message })
            assertEquals(Label.NONE, b.records[2].label)
        } finally {
            // Unregistering a listener that is already gone is harmless, so cleanup can run
            // whatever the test did.
            Logging.unregisterLogListener(a)
            Logging.unregisterLogListener(b)
        }
    }

    @Test
    fun loggerBuildsMessagesOnlyWithTreesAndTagsThem() {
        val recorder = Recorder()
        Logging.registerLogListener(recorder)
        try {
            // Registration replays earlier records, so they are cleared before the calls under
            // test.
            recorder.records.clear()
            Logger.infoWithTag(Label.CACHE) { "cached" }
            Logger.tag("T").error { "failed" }
            Logger.warnWithTag("W") { "warned" }
            assertEquals(listOf("CACHE" to Log.INFO, "T" to Log.ERROR, "W" to Log.WARN),
                recorder.records.map { it.tag to it.priority })
            assertEquals(Label.CACHE, recorder.records[0].label)

            Logging.destroy()
            recorder.records.clear()
            // With no trees after destroy, Logger must not run the lambda; a lambda that throws
            // proves that it was never built.
            Logger.info { throw AssertionError("built without a tree") }
            Logger.wtfWithTag(Label.SYNC) { throw AssertionError("built without a tree") }
            assertTrue(recorder.records.isEmpty())
        } finally {
            Logging.unregisterLogListener(recorder)
        }

        // labelOrNull matches names regardless of case and returns null for an unknown name or
        // null input.
        assertEquals(Label.MEDIA_PLAYERS, Label.labelOrNull("media_players"))
        assertEquals(Label.MEDIA_PLAYERS, Label.labelOrNull("MEDIA_PLAYERS"))
        assertNull(Label.labelOrNull("unknown"))
        assertNull(Label.labelOrNull(null))
        assertEquals(listOf(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT),
            listOf(Priority.VERBOSE, Priority.DEBUG, Priority.INFO, Priority.WARN, Priority.ERROR, Priority.ASSERT)
                .map { it.priority })
        // Each Priority entry's ordinal equals its Log value, so indexing values() by Log.ASSERT
        // finds ASSERT.
        assertEquals("ASSERT", Priority.values()[Log.ASSERT].toString())
    }
}
