/*
 * Robolectric checks of the shared extension helpers: string, hex and hash conversion, time and
 * MQTT address parsing, regex groups, list removal, local addresses, context and view helpers, and
 * an unzip extension on File. The private zip helper writes archives entry by entry with raw
 * names, so entries whose names climb out of the target with ".." can be fed to unzip. Every check
 * runs against the Robolectric application's context and files directory.
 */
package info.velnonor

import android.view.View
import android.widget.TextView
import info.velnonor.utils.extensions.closeSystemDialogsIf
import info.velnonor.utils.extensions.empty
import info.velnonor.utils.extensions.getByGroupIndexOrNull
import info.velnonor.utils.extensions.getLocalIpAddresses
import info.velnonor.utils.extensions.isApplicationLocked
import info.velnonor.utils.extensions.isSecureMqttAddress
import info.velnonor.utils.extensions.isWebSocketMqttAddress
import info.velnonor.utils.extensions.parseMqttAddress
import info.velnonor.utils.extensions.parseTimeString
import info.velnonor.utils.extensions.removeAllIf
import info.velnonor.utils.extensions.setEnabledState
import info.velnonor.utils.extensions.setVisibilityByData
import info.velnonor.utils.extensions.toHex
import info.velnonor.utils.extensions.toMD5
import info.velnonor.utils.extensions.unescapeWhiteSpaces
import java.io.File
import java.net.InetAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A null text writes an entry with no data, which is how directory entries such as "sub/" are
     * made; closeEntry ends each entry before the next one starts.
     */
    private fun zip(file: File, vararg entries: Pair<String, String?>) = file.apply {
        ZipOutputStream(outputStream()).use { out ->
            entries.forEach { (name, text) ->
                out.putNextEntry(ZipEntry(name))
                text?.let { out.write(it.toByteArray()) }
                out.closeEntry()
            }
        }
    }

    @Test
    fun unzipKeepsEntriesInsideTarget() {
        val dir = File(app.filesDir, "zips").apply { mkdirs() }
        // Two of the four entries use ".." to point outside the extraction directory; one of them
        // reaches a sibling directory whose name starts with the archive's own name.
        val archive = zip(File(dir, "a.zip"), "sub/" to null, "sub/b.txt" to "bee", "../escape.txt" to "out", "../a2/x.txt" to "out")
        // Without an argument, unzip extracts next to the archive into a directory named after it
        // minus ".zip", here "zips/a", as the next line reads. It still returns true although the
        // two escaping entries are skipped.
        assertTrue(archive.unzip())
        assertEquals("bee", File(dir, "a/sub/b.txt").readText())
        assertFalse(File(dir, "escape.txt").exists() || File(dir, "a2").exists())

        val target = File(dir, "target")
        // This archive holds only a directory entry and an empty file, and unzip into an explicit
        // target reports false for it.
        assertFalse(zip(File(dir, "empty.zip"), "d/" to null, "e.txt" to "").unzip(target))
        assertEquals(0L, File(target, "e.txt").length())
    }

    @Test
    fun stringAndListHelpers() {
        assertEquals("", String.empty)
        // An odd-length string is read as if padded with a leading zero: "abc" gives the bytes
        // 0x0a and 0xbc.
        assertArrayEquals(byteArrayOf(0x0a, 0xbc.toByte()), "abc".toHex())
        // The digest comes back as 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", "abc".toMD5())
        // "HH:mm" splits at the colon into an hour and minute pair; without a colon the second
        // part is missing and indexing fails, as the next line expects.
        assertEquals(8 to 30, "08:30".parseTimeString())
        assertThrows(IndexOutOfBoundsException::class.java) { "0830".parseTimeString() }
        assertEquals("a\nb\tc\r", "a\\nb\\tc\\r".unescapeWhiteSpaces())
        // "wss" counts as both secure and WebSocket, "mqtts" as secure only, and "tcp" as neither.
        assertTrue("wss://h".isSecureMqttAddress() && "wss://h".isWebSocketMqttAddress())
        assertFalse("mqtts://h".isWebSocketMqttAddress() || "tcp://h".isSecureMqttAddress())
        // The scheme is dropped and host and port are kept.
        assertEquals("h:1883", "ssl://h:1883".parseMqttAddress())

        val matcher = Regex("(a)(b)").toPattern().matcher("ab").apply { find() }
        // Asking for a group past the pattern's count, or for a null index, gives null instead of
        // throwing.
        assertEquals("b", matcher.getByGroupIndexOrNull(2))
        assertNull(matcher.getByGroupIndexOrNull(3))
        assertNull(matcher.getByGroupIndexOrNull(null))

        val list = mutableListOf(1, 2, 3, 4)
        // The return value tells whether anything was removed: true after 2 and 4 go, false when
        // nothing exceeds 5.
        assertTrue(list.removeAllIf { it % 2 == 0 })
        assertFalse(list.removeAllIf { it > 5 })
        assertEquals(listOf(1, 3), list)

        // The host may report no addresses, in which case nothing is checked.
        getLocalIpAddresses().forEach { assertFalse(InetAddress.getByName(it).isLoopbackAddress) }
    }

    @Test
    fun contextAndViewHelpers() {
        assertFalse(app.isApplicationLocked())
        // Android 12 and later no longer take the close-dialogs broadcast.
        assertTrue(app.closeSystemDialogsIf(true).isSuccess)
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())

        val view = TextView(app)
        // setEnabledState returns the view itself, and false clears both enabled and clickable.
        assertFalse(view.setEnabledState(false).let { it.isEnabled || it.isClickable })
        // Only null hides the view; an empty string still leaves it visible.
        view.setVisibilityByData(null)
        assertEquals(View.GONE, view.visibility)
        view.setVisibilityByData("")
        assertEquals(View.VISIBLE, view.visibility)
    }
}
