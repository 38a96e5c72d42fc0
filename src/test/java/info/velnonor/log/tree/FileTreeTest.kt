/*
 * Checks the file tree's size-based rotation and its start-up migration of older log files into
 * numbered backups in filesDir/logs. Each test begins and ends with Logging.destroy and then
 * initializes on its own terms. Because writes happen off the test thread, the test polls until
 * the files it needs exist.
 */
package info.velnonor.log.tree

import info.velnonor.device.service.TestDevice
import info.velnonor.log.Logging
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class FileTreeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val dir get() = File(app.filesDir, "logs")

    @Before
    fun setUp() = Logging.destroy() // the application's onCreate has already initialized

    @After
    fun tearDown() = Logging.destroy()

    @Test
    fun rotatesPastFiveMebibytesIntoFiveNumberedBackups() {
        Logging.initialize(app, true, "r.log", "E2")
        val log = File(dir, "r.log")
        (1..5).forEach { File(dir, "r.log.$it.log").writeText("b$it") }
        // One line with a placeholder timestamp of the real width: 23 + 1 + 4 + 1 + 4 + 1 + 1 + 1
        // = 36 bytes. Padding the file to 5 MiB minus 36 makes line x end exactly at 5,242,880
        // bytes.
        val line = "yyyy-MM-dd HH:mm:ss UTC\tINFO\t[E2]\tx\n".length
        log.writeBytes(ByteArray(5 * 1024 * 1024 - line))
        Timber.i("x") // exactly 5 MiB: kept
        Timber.i("y") // past 5 MiB: rotated
        // Rotation moves the whole file to .1, so .1 growing past 5 MiB means y has been written
        // and rotated.
        TestDevice.idleUntil { File(dir, "r.log.1.log").length() > 5 * 1024 * 1024 }
        Timber.i("z")
        // z goes to a fresh r.log that is created after rotation.
        TestDevice.idleUntil { log.exists() && log.length() > 0 }

        assertEquals(listOf("x", "y"), File(dir, "r.log.1.log").readLines().takeLast(2).map { it.substringAfterLast('\t') })
        assertEquals(listOf("z"), log.readLines().map { it.substringAfterLast('\t') })
        // Each old backup shifted up by one and b5 fell off the end, so at most five backups are
        // kept.
        assertEquals(listOf("b1", "b2", "b3", "b4"), (2..5).map { File(dir, "r.log.$it.log").readText() })
        assertFalse(File(dir, "r.log.6.log").exists())
    }

    @Test
    fun migratesArchivedAndTimestampedLogsToNumberedBackups() {
        dir.mkdirs()
        (1..5).forEach { File(dir, "2020-01-0${it}T10-00-00.log").writeText("d$it") }
        ZipOutputStream(File(dir, "archivedLogs-1.zip").outputStream()).use { zip ->
            (6..7).forEach {
                zip.putNextEntry(ZipEntry("2020-01-0${it}T10-00-00.log"))
                zip.write("d$it".toByteArray())
            }
        }
        File(dir, FileTree.LEGACY_APP_STATE_FILE_NAME).writeText("state")
        Logging.logFileName = null // as in a process started afresh
        Logging.initialize(app, true, "m.log", "E2")

        // Only the five numbered backups remain: the timestamped files, the zip and the legacy
        // state file are gone, and m.log itself is not created yet.
        assertEquals((1..5).map { "m.log.$it.log" }, dir.list()!!.sorted())
        // Newest first: d7 from the zip becomes .1, and d2 and d1 are dropped beyond the fifth
        // slot.
        assertEquals(listOf("d7", "d6", "d5", "d4", "d3"), (1..5).map { File(dir, "m.log.$it.log").readText() })
    }
}
