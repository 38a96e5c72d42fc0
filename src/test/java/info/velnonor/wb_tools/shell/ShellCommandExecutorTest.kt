/*
 * Runs ShellCommandExecutor and ShellCommandErrorHandler end to end through the executables found
 * first on PATH. It checks package management through pm, device actions, date and time, file
 * operations in a temporary directory, and the remount retry for read-only errors. Package and
 * mount state are kept in files under target/stubs-device, so later commands see what earlier ones
 * changed. ShellCommandErrorHandler turns a failure's error text into a command carrying a remount
 * prefix, moving one step further on each call (/system, then the root, then a partition from the
 * mount table) and throwing when none is left.
 */
package info.velnonor.wb_tools.shell

import info.velnonor.device.service.SignageApplicationHandler
import info.velnonor.wb_tools.ToolBox
import info.velnonor.wb_tools.ToolFactory
import java.io.File
import java.util.Date
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Every device action runs against the stand-ins in stubs/bin, never this machine's tools. */
@RunWith(RobolectricTestRunner::class)
class ShellCommandExecutorTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var executor: ShellCommandExecutor
    /**
     * nanoTime in the name gives each test instance its own directory under the system temp
     * folder.
     */
    private val dir = File(System.getProperty("java.io.tmpdir"), "executor-test-${System.nanoTime()}").apply { mkdirs() }

    @Before
    fun standInsFirstOnPath() {
        // A real su would run reboot and pm on this machine: stop unless the stand-ins come first.
        val first = System.getenv("PATH")!!.substringBefore(':')
        // The first PATH entry must hold a reboot script containing the marker text, or the test
        // stops here.
        assertTrue(File(first, "reboot").readText().contains("Stand-in"))
        executor = ToolBox.getDefaultToolBox(ToolFactory(app)).shellCommandExecutor
    }

    @After
    fun removeFiles() {
        dir.deleteRecursively()
    }

    /**
     * Copies the built-in APK asset into the temp directory so install commands get a real APK
     * file.
     */
    private fun apk() = File(dir, "player.apk").apply {
        app.assets.open(SignageApplicationHandler.BUILT_IN_SIGNAGE_APP_APK_NAME).use { i -> outputStream().use { i.copyTo(it) } }
    }

    @Test
    fun managesPackagesThroughPm() {
        val pkg = "info.velnonor.client"
        assertTrue(executor.installApp(apk().path))
        // Both path lookups report the same installed path.
        assertEquals("/data/app/$pkg-1/base.apk", executor.getAppPathFromPackageName(pkg))
        assertEquals("/data/app/$pkg-1/base.apk", executor.fetchAppPath(pkg))
        assertTrue(executor.disableApp(pkg))
        assertTrue(executor.isAppDisabled(pkg))
        assertTrue(executor.enableApp(pkg))
        assertFalse(executor.isAppDisabled(pkg))
        assertTrue(executor.grantPermissionForPackage("android.permission.CAMERA", pkg))
        assertTrue(executor.uninstallApp(pkg))

        // After uninstall, every command on the package reports false and the path lookup gives
        // null; installing a missing file also fails.
        assertFalse(executor.uninstallApp(pkg))
        assertFalse(executor.enableApp(pkg))
        assertFalse(executor.grantPermissionForPackage("android.permission.CAMERA", pkg))
        assertNull(executor.getAppPathFromPackageName(pkg))
        assertFalse(executor.installApp(File(dir, "missing.apk").path))
    }

    @Test
    fun deviceActionsAnswerByInput() {
        assertTrue(executor.reboot())
        assertTrue(executor.shutDown())
        assertTrue(executor.sleep())
        assertTrue(executor.forceStopPackage("info.velnonor.client"))
        assertTrue(executor.setTimeZone("Europe/Prague"))
        // Loopback answers; an .invalid host does not.
        assertTrue(executor.isServerReachable("127.0.0.1"))
        assertFalse(executor.isServerReachable("nohost.invalid"))

        val shot = File(dir, "shot.png")
        assertTrue(executor.screenCap(shot.path, asRoot = false))
        // The first four bytes are the PNG signature, so an image file was written.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), shot.readBytes().copyOf(4))
        // With asRoot = true and a directory that does not exist, the capture fails.
        assertFalse(executor.screenCap(File(dir, "none/shot.png").path, asRoot = true))

        val log = File(dir, "logcat.txt")
        assertTrue(executor.fetchLogcatLog(log.path) && log.exists())

        // The chain stops at a refused install, so the file stays and nothing reboots.
        val notApk = File(dir, "bad.apk").apply { writeText("no zip") }
        assertFalse(executor.installAppAndReboot(notApk.path))
        assertTrue(notApk.exists())
        val apk = apk()
        // On success the APK file is removed afterwards.
        assertTrue(executor.installAppAndReboot(apk.path))
        assertFalse(apk.exists())
        assertTrue(executor.uninstallApp("info.velnonor.client"))
    }

    @Test
    fun dateAndTheRemountRetry() {
        // setDate passes its string on; the first form is accepted and the second refused.
        assertTrue(executor.setDate("121620302026.00"))
        assertFalse(executor.setDate("139920302026.00"))
        assertTrue(executor.setTime(Date()))
        assertEquals("1A2B-3C4D", executor.findExternalStorageDevicePath())

        // A read-only error is retried behind the /system remount, which the mount stand-in grants.
        val marker = File(dir, "remounted")
        // The first run creates the marker and fails with a read-only error; the retry finds the
        // marker and succeeds, so one retry is enough.
        val command = Command("[ -f $marker ] || { touch $marker; echo 'x: Read-only file system' >&2; exit 1; }")
        assertTrue(executor.runCommand(command))
        // runCommand leaves the chosen remount prefix on the Command it was given.
        assertEquals("mount -o rw,remount /system &&", command.remountPart)
    }

    @Test
    fun packagesWhoseNamesContainAnother() {
        val pkg = "info.velnonor.client"
        // A package whose name extends pkg is recorded as disabled first, so lookups by pkg must
        // not pick it up.
        File("target/stubs-device/packages").apply { parentFile.mkdirs() }.appendText("$pkg.beta disabled\n")
        assertTrue(executor.installApp(apk().path))
        assertTrue(executor.disableApp(pkg))
        // The path lookups still return pkg's own path, not the longer name's.
        assertEquals("/data/app/$pkg-1/base.apk", executor.getAppPathFromPackageName(pkg))
        assertEquals("/data/app/$pkg-1/base.apk", executor.fetchAppPath(pkg))
        assertTrue(executor.isAppDisabled(pkg))
        assertTrue(executor.uninstallApp(pkg) && executor.uninstallApp("$pkg.beta"))
    }

    @Test
    fun remountPrefixesFollowTheMountTable() {
        val table = File("target/stubs-device/mounts").apply { parentFile.mkdirs() }
        val readOnly = "x: Read-only file system"
        try {
            // Two read-only partitions: ext4 on dm-0 at /system and erofs on dm-1 at
            // /system/vendor.
            table.writeText("/dev/block/dm-0 /system ext4 ro,seclabel\n/dev/block/dm-1 /system/vendor erofs ro\n")
            val command = Command("touch /system/x")
            val handler = ShellCommandErrorHandler()
            // Three read-only errors walk the chain to its third step, the partition remount.
            repeat(3) { handler.getCorrectedCommand(command, readOnly) }
            // The prefix uses busybox with the file system type and block device from the /system
            // line; the /system/vendor line is not used.
            assertEquals("busybox mount -o remount,rw -t ext4 /dev/block/dm-0 /system && ", command.remountPart)

            // With no partition to remount, the chain ends after the root remount.
            table.writeText("tmpfs /dev tmpfs rw\n")
            val bare = Command("touch /system/x")
            val noPartitions = ShellCommandErrorHandler()
            repeat(2) { noPartitions.getCorrectedCommand(bare, readOnly) }
            // With no partition in the table, the third step has nothing to remount and throws.
            assertThrows(CommandExecutionException::class.java) { noPartitions.getCorrectedCommand(bare, readOnly) }
        } finally {
            // The mount table is deleted so later tests do not read it.
            table.delete()
        }
    }

    @Test
    fun filesThroughTheShell() {
        File(dir, "a.crt").writeText("cert")
        File(dir, "b.txt").writeText("text")
        // Only certificate extensions count, so b.txt is left out.
        assertEquals(listOf("a.crt"), executor.listCertificateFilesInDirectory(dir.path))
        assertTrue(executor.copyFile("$dir/a.crt", "$dir/c.PEM"))
        assertTrue(executor.moveFile("$dir/b.txt", "$dir/d.cer"))
        // Extension matching ignores case (.PEM), and .cer counts too.
        assertEquals(listOf("a.crt", "c.PEM", "d.cer"), executor.listCertificateFilesInDirectory(dir.path).sorted())
        // readFileContent returns lines; a missing file gives an empty list rather than an error.
        assertEquals(listOf("text"), executor.readFileContent("$dir/d.cer"))
        assertTrue(executor.fileExists("$dir/d.cer"))
        assertFalse(executor.fileExists("$dir/b.txt"))
        assertEquals(emptyList<String>(), executor.readFileContent("$dir/b.txt"))
        // removeFile also removes a directory and its contents.
        assertTrue(executor.removeFile(dir.path))
        assertFalse(dir.exists())
    }

    @Test
    fun rulesAndErrors() {
        // An empty package name or host throws.
        assertThrows(CommandExecutionException::class.java) { executor.forceStopPackage("") }
        assertThrows(CommandExecutionException::class.java) { executor.isServerReachable("") }
        // Permission modes outside the accepted range throw; 1000 and 77 are both refused.
        assertThrows(CommandExecutionException::class.java) { executor.setPermissions("$dir/x", 1000) }
        assertThrows(CommandExecutionException::class.java) { executor.setPermissions("$dir/x", 77) }
        // A retry count of 6 is refused with an exception even for a command that would succeed.
        assertThrows(CommandExecutionException::class.java) { executor.runCommand(Command("true"), retries = 6) }
        // A failing command without a read-only or mount error is not retried.
        assertFalse(executor.runCommand(Command("echo denied >&2; exit 1")))

        // The remount chain: /system first, then the root file system.
        val handler = ShellCommandErrorHandler()
        val command = Command("touch /system/x")
        assertEquals("mount -o rw,remount /system &&",
            handler.getCorrectedCommand(command, "touch: /system/x: Read-only file system")!!.remountPart)
        // A mount error after the /system step moves on to the root remount instead of starting
        // the chain again.
        assertEquals("mount -o rw,remount / &&", handler.getCorrectedCommand(command, "mount: permission denied")!!.remountPart)
        // Error text that matches neither a read-only nor a mount failure gives null instead of a
        // new command.
        assertNull(handler.getCorrectedCommand(command, "No such file or directory"))
    }
}
