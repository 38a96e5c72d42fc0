/*
 * Exercises the file tool from the app's ToolBox under Robolectric. It covers copying the built-in
 * APK asset and checking that it parses as an APK, streaming copies with progress, append and
 * error callbacks, storage figures from StatFs, and writing and reading JSON text. The copy and
 * stream calls are suspend functions, so they run inside runBlocking.
 */
package info.velnonor.wb_tools.file

import info.velnonor.device.service.SignageApplicationHandler
import info.velnonor.device.service.di.AppModule
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class FileToolTest {
    private val app = RuntimeEnvironment.getApplication()
    private val fileTool = AppModule.provideToolBox(app).fileTool

    @Test
    fun copiesAssetAndChecksApk() {
        val apk = File(app.filesDir, "player.apk")
        assertTrue(fileTool.copyFileFromAssets(SignageApplicationHandler.BUILT_IN_SIGNAGE_APP_APK_NAME, apk.path))
        // validateApk accepts the copied asset and rejects a text file and a missing path.
        assertTrue(fileTool.validateApk(apk.path))

        val copy = File(app.filesDir, "copy.apk")
        runBlocking { fileTool.copyFile(apk, copy) }
        assertArrayEquals(apk.readBytes(), copy.readBytes())
        assertFalse(fileTool.validateApk(File(app.filesDir, "text").apply { writeText("x") }.path))
        assertFalse(fileTool.validateApk(File(app.filesDir, "missing.apk").path))
    }

    @Test
    fun streamCopyReportsProgressAppendsAndErrors() {
        // The second chunk comes after a second, when progress is due.
        val slow = object : InputStream() {
            var reads = 0
            override fun read() = throw UnsupportedOperationException()
            // Only the array read is used: two 512-byte chunks, then end of stream.
            override fun read(b: ByteArray, off: Int, len: Int): Int = when (reads++) {
                0 -> { b.fill(1, off, off + 512); 512 }
                1 -> { Thread.sleep(1050); b.fill(2, off, off + 512); 512 }
                else -> -1
            }
        }
        val destination = File(app.filesDir, "download").apply { writeText("old") }
        val progress = mutableListOf<Double>()
        // 1024 is the expected total, so progress is a percentage of it.
        runBlocking { fileTool.writeFromInputStreamToFile(slow, destination, 1024, onProgress = { p, _ -> progress += p }) }
        // There is a single report at 100.0; the first chunk arrived before a second had passed,
        // so no report was due for it.
        assertEquals(listOf(100.0), progress)
        // Without partial, the old text is replaced and the file holds exactly the 1024 copied
        // bytes.
        assertEquals(1024L, destination.length())

        runBlocking { fileTool.writeFromInputStreamToFile(ByteArrayInputStream(ByteArray(6)), destination, partial = true) }
        // partial = true appends: 1024 + 6 = 1030.
        assertEquals(1030L, destination.length())

        val failing = object : InputStream() {
            override fun read() = throw IOException("gone")
        }
        var error: Throwable? = null
        // The read failure goes to onError instead of escaping runBlocking.
        runBlocking { fileTool.writeFromInputStreamToFile(failing, destination, onError = { error = it }) }
        assertEquals("gone", error?.message)
    }

    @Test
    fun storageFiguresAndTextFiles() {
        // 1000 blocks in total with 250 free and available; the shadow's 4096-byte blocks make the
        // total 4,096,000 bytes.
        ShadowStatFs.registerStats(app.filesDir, 1000, 250, 250)
        assertEquals(4096L * 1000, fileTool.internalStorageTotalSpace)
        // Used space is total minus the unused blocks: (1000 - 250) × 4096 = 3,072,000 bytes.
        assertEquals(4096L * 750, fileTool.internalStorageUsedSpace)

        val json = File(app.filesDir, "a.json")
        fileTool.writeJsonStringToFile("{\"a\":1}\n{}", json)
        // Reading back ends every line with a newline, including the last one, which was written
        // without it.
        assertEquals("{\"a\":1}\n{}\n", fileTool.readJsonFileToString(json))
    }
}
