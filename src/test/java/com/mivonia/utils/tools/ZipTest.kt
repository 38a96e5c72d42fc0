/*
 * Zip: zip and unzip round trip, an archive built from another archive's entries plus
 * files, refused existing targets, and unzip keeping entries inside the target and existing files
 * unless told to overwrite.
 */
package com.mivonia.utils.tools

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZipTest {
    /**
     * JUnit builds a fresh ZipTest for each test, so every test gets its own temporary directory,
     * and tearDown removes it afterwards.
     */
    private val root = Files.createTempDirectory("zip").toFile()

    /**
     * Creates any missing parent folders, and writes the file's own path as its text unless told
     * otherwise, so a file's contents show where it came from.
     */
    private fun file(path: String, text: String = path) = File(root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    private fun entries(zip: File) = ZipFile(zip).use { z -> z.entries().toList().map { it.name } }

    @After
    fun tearDown() {
        root.deleteRecursively()
    }

    @Test
    fun zipAndUnzipRoundTrip() {
        val logs = File(root, "in/logs").apply { mkdirs() }
        file("in/logs/a.log", "a".repeat(5000))
        file("in/logs/old/a.log", "old")
        val archive = File(root, "out.zip")
        // The logs folder is passed as a folder, so its files, including the nested old folder,
        // are stored under logs/ while readme.txt sits at the top.
        Zip.zip(arrayOf(file("in/readme.txt"), logs), archive)

        val target = File(root, "unzipped")
        val files = Zip.unzip(archive, target, false)

        // Both log files are named a.log, so the set of names holds only two entries.
        assertEquals(setOf("readme.txt", "a.log"), files.map { it.name }.toSet())
        assertEquals("in/readme.txt", File(target, "readme.txt").readText())
        assertEquals("a".repeat(5000), File(target, "logs/a.log").readText())
        assertEquals("old", File(target, "logs/old/a.log").readText())
        assertTrue(File(target, "logs").isDirectory)
    }

    @Test
    fun zipIntoArchiveCopiesEntriesThenFiles() {
        val first = File(root, "first.zip")
        Zip.zip(arrayOf(file("one.txt")), first)
        val combined = File(root, "combined.zip")
        Zip.zipIntoArchive(listOf(first), combined, arrayOf(file("sub/two.txt")))
        // The first archive's entries come first, and the added file is stored under its bare
        // name, not sub/two.txt.
        assertEquals(listOf("one.txt", "two.txt"), entries(combined))
        assertEquals(setOf("one.txt", "sub/two.txt"), Zip.unzip(combined, File(root, "x"), false).map { it.readText() }.toSet())

        // Both calls target an archive that already exists, so each throws. The next assertion
        // shows that the refused call left first.zip unchanged.
        assertThrows(IOException::class.java) { Zip.zip(arrayOf(file("three.txt")), first) }
        assertThrows(IOException::class.java) { Zip.zipIntoArchive(null, combined, arrayOf(file("three.txt"))) }
        assertEquals(listOf("one.txt"), entries(first))
    }

    @Test
    fun unzipStaysInsideTargetAndKeepsExistingFiles() {
        val archive = File(root, "evil.zip")
        ZipOutputStream(archive.outputStream()).use { zip ->
            for (name in listOf("../escaped.txt", "../target2/sibling.txt", "dir/", "dir/inside.txt", "kept.txt", "sub/deep.txt")) {
                zip.putNextEntry(ZipEntry(name))
                if (!name.endsWith("/")) zip.write("new $name".toByteArray())
            }
        }
        val target = File(root, "target")
        val existing = File(target, "kept.txt").apply { parentFile!!.mkdirs(); writeText("old") }

        // Without overwrite, the result lists only files written on this run: the escaping entries
        // and the existing kept.txt are skipped, and dir/ is not listed.
        assertEquals(listOf(File(target, "dir/inside.txt"), File(target, "sub/deep.txt")), Zip.unzip(archive, target, false))
        assertFalse(File(root, "escaped.txt").exists())
        assertFalse(File(root, "target2").exists())
        assertEquals("old", existing.readText())

        // With overwrite, inside.txt and deep.txt from the first run are listed again next to
        // kept.txt, in archive order.
        assertEquals(listOf("inside.txt", "kept.txt", "deep.txt"), Zip.unzip(archive, target, true).map { it.name })
        assertEquals("new kept.txt", existing.readText())
    }
}
