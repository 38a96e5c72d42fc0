/*
 * Storage: clearing a directory whole or by extension (with emptied subdirectories
 * pruned up to it), listing a tree, deleting, copying a file and an asset, the capacity check,
 * the user directory and the storage map, and the root shell's file test.
 */
package com.mivonia.utils.hardware

import android.os.Environment
import info.velnonor.device.service.SignageApplicationHandler
import info.velnonor.device.service.TestDevice.app
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

/**
 * JUnit makes a new instance for each test, so each test gets its own temporary root.
 */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val root = Files.createTempDirectory("storage").toFile()

    /**
     * Each file contains its own relative path, so a copy can be checked by its text (see the copy
     * assertion).
     */
    private fun file(path: String) = File(root, path).apply { parentFile!!.mkdirs(); writeText(path) }

    @After
    fun tearDown() {
        root.deleteRecursively()
    }

    @Test
    fun clearingByExtensionRemovesOnlyMatchingFiles() {
        // These files stay: y.txt has another extension, top.JPG shows the match is
        // case-sensitive, c/jpg has no dot, and d.jpg.bak ends in .bak.
        val kept = listOf(file("a/y.txt"), file("top.JPG"), file("c/jpg"), file("d.jpg.bak"))
        file("a/x.jpg")
        file("b/deep/z.jpg")
        file("w.png")

        Storage.clearDirectory(root, arrayOf("jpg", "png"))

        assertEquals(kept.toSet(), Storage.listFileTree(root).toSet())
        // b held only deep/z.jpg, so b/deep and then b are removed once they are empty.
        assertFalse(File(root, "b").exists())
        // a still contains y.txt, so it is not pruned.
        assertTrue(File(root, "a").isDirectory)
    }

    @Test
    fun clearDeleteListAndCopy() {
        val source = file("x/one.txt")
        file("x/y/two.txt")
        // Only files are listed, and subdirectories are searched too.
        assertEquals(setOf("one.txt", "two.txt"), Storage.listFileTree(root).map { it.name }.toSet())
        // The filter must also accept directories for the walk to go down into x/y, and two.txt is
        // then rejected by its name.
        assertEquals(setOf("one.txt"), Storage.listFileTree(root) { it.isDirectory || it.name.startsWith("o") }.map { it.name }.toSet())

        val copy = File(root, "copy.txt")
        Storage.copyFile(source, copy)
        assertEquals("x/one.txt", copy.readText())

        // deleteFile removes a directory together with everything inside it.
        Storage.deleteFile(File(root, "x"))
        assertFalse(File(root, "x").exists())
        Storage.clearDirectory(root)
        assertTrue(root.isDirectory)
        // Without extensions, clearDirectory empties the root but keeps the root itself.
        assertEquals(0, root.list()!!.size)
    }

    @Test
    fun assetCopyCapacityAndStorageLocations() {
        val asset = SignageApplicationHandler.BUILT_IN_SIGNAGE_APP_APK_NAME
        Storage.copyAssetsFile(app, asset)
        // The asset is copied into filesDir under the same name and compared byte for byte.
        assertArrayEquals(app.assets.open(asset).use { it.readBytes() }, File(app.filesDir, asset).readBytes())
        // A missing asset gives false instead of an exception.
        assertFalse(Storage.copyAssetsFileQuietly(app, "missing.apk"))

        // 1024 available blocks of 4096 bytes: 4 MB, which must be exceeded.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2048, 1024, 1024)
        // 3 MB is below the 4,194,304 available bytes, so the check passes.
        assertTrue(Storage.checkExternalStorageCapacity(3))
        // Exactly 4 MB is not exceeded, so the check fails.
        assertFalse(Storage.checkExternalStorageCapacity(4))

        // userDirectoryName is state kept on Storage. Reading the path creates the directory under
        // external storage, as the next assertions show.
        Storage.userDirectoryName = "signage"
        val userDirectory = File(Environment.getExternalStorageDirectory(), "signage")
        assertEquals(userDirectory.absolutePath, Storage.getUserDirectoryPath())
        assertTrue(userDirectory.isDirectory)
        // Only the one "external" entry is expected, and it points to the user directory.
        assertEquals(mapOf("external" to userDirectory.absolutePath), Storage.getAllStorageLocations())
    }

    @Test
    fun rootShellTestsForARegularFile() {
        // A name with a space and an apostrophe still reaches the shell's file test as one path.
        assertTrue(Storage.existsFileShell(file("it's here.txt").path))
        // A directory is not a regular file, so the result is false.
        assertFalse(Storage.existsFileShell(root.path))
        assertFalse(Storage.existsFileShell(File(root, "none").path))
        // A name that closes a single quote and adds commands is taken as a literal path that does
        // not exist.
        assertFalse(Storage.existsFileShell("x'; true; '"))
    }
}
