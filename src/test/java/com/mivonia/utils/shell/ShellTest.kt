/*
 * Root check and shell: RootAccessProbe and Tools.checkRoot through the su
 * stand-in, the probe's answers, retries and deadline with a process factory; ShellProcess exit
 * codes, stream callbacks, success string and timeout; ShellCommand separators as the shell runs
 * them; ShellTask handlers; the chmod, chown and remount helpers against their stand-ins.
 */
package com.mivonia.utils.shell

import com.mivonia.utils.captureLogs
import com.mivonia.utils.shell.command.Enumerator
import com.mivonia.utils.shell.command.ShellCommand
import com.mivonia.utils.tools.Tools
import info.velnonor.device.service.TestDevice
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Every test here runs real shell commands through the su command on the machine's PATH.
 */
@RunWith(RobolectricTestRunner::class)
class ShellTest {

    /**
     * The caller's tweaks are applied after the stdout callback and stream setting, so a tweak can
     * add an error callback or other settings. The result pairs the exit code with the stdout
     * lines.
     */
    private fun runShell(command: ShellCommand, process: ShellProcess.() -> ShellProcess = { this }): Pair<Int, List<String>> {
        val lines = mutableListOf<String>()
        val code = ShellProcess(command).setInputStreamCallback { lines += it }.setProcessStreams(true).process().exec()
        return code to lines
    }

    @Test
    fun rootCheckAsksSuForItsIdentity() {
        // The su stand-in runs id with this machine's identity, so root here means root there.
        val root = ProcessBuilder("id", "-u").start().inputStream.bufferedReader().readText().trim() == "0"
        // Both entry points must agree with the uid that id reports.
        assertEquals(root, RootAccessProbe.hasRootAccess())
        assertEquals(root, Tools.checkRoot())
    }

    @Test
    fun rootProbeAnswersRetriesAndDeadline() {
        // Counts the processes started during one probe call, and is reset at the start of each
        // call.
        val starts = AtomicInteger()
        fun probe(script: String?, timeoutMillis: Long = 5_000): Boolean {
            starts.set(0)
            // The scripts read the probe's "id" and "exit" lines before answering.
            return RootAccessProbe.hasRootAccess({
                starts.incrementAndGet()
                if (script == null) throw IOException("no su")
                // The script reads the two lines the probe writes before it answers. Stderr is
                // merged into stdout.
                ProcessBuilder("sh", "-c", "read c; read e; $script").redirectErrorStream(true).start()
            }, timeoutMillis)
        }
        assertTrue(probe("echo 'uid=0(root) gid=0(root) context=u:r:su:s0'"))
        // A root identity gives true after a single start.
        assertEquals(1, starts.get())
        assertFalse(probe("echo 'uid=2000(shell) gid=2000(shell)'"))
        // A non-root uid gives a plain false with no retry.
        assertEquals(1, starts.get())
        assertFalse(probe("echo 'Permission denied'"))
        // Output with no uid line gives false after a single start.
        assertEquals(1, starts.get())
        assertFalse(probe("echo 'uid=0(root)'; exit 1"))
        // Root output with exit code 1 gives false after three starts, so a non-zero exit is
        // retried up to three attempts.
        assertEquals(3, starts.get())
        assertFalse(probe(null))
        // An IOException from the factory is retried the same way and ends in false.
        assertEquals(3, starts.get())
        val begun = System.currentTimeMillis()
        assertFalse(probe("exec sleep 5", timeoutMillis = 300))
        // The probe gives up at its 300 ms deadline instead of waiting for sleep.
        assertTrue(System.currentTimeMillis() - begun < 3_000)
        // With a zero deadline the probe gives false without starting a process.
        assertFalse(probe("echo 'uid=0(root)'", timeoutMillis = 0))
        assertEquals(0, starts.get())
    }

    @Test
    fun shellProcessReportsExitCodeAndStreams() {
        val out = mutableListOf<String>()
        val err = mutableListOf<String>()
        // setAsRoot(false) runs the command in a plain shell, and the exit code 3 is passed
        // through unchanged.
        val code = ShellProcess(ShellCommand("echo out; echo err >&2; exit 3")).setAsRoot(false)
            .setInputStreamCallback { out += it }.setErrorStreamCallback { err += it }.setProcessStreams(true).exec()
        assertEquals(3, code)
        assertEquals(listOf("out"), out)
        assertEquals(listOf("err"), err)

        // With the error stream redirected, both lines reach the stdout callback in the order they
        // were written.
        assertEquals(0 to listOf("out", "err"), runShell(ShellCommand("echo out; echo err >&2")) { setRedirectErrorStream(true) })
        assertEquals(0, runShell(ShellCommand("echo all done")) { setSuccessString("done") }.first)
        // When the success string is missing from the output, exec returns -3.
        assertEquals(-3, runShell(ShellCommand("echo all good")) { setSuccessString("done") }.first)
        // "done" on stderr alone does not count, so exit code 2 comes back.
        assertEquals(2, runShell(ShellCommand("echo done >&2; exit 2")) { setSuccessString("done") }.first)

        // More output than a pipe holds, on either stream, does not hold the shell up.
        val errors = AtomicInteger()
        // Each stream gets seq's 168,894 bytes, more than a 64 KiB Linux pipe buffer. Exit code 0
        // shows that both streams were drained.
        assertEquals(0, runShell(ShellCommand("seq 30000 >&2; seq 30000")) { setTimeout(5).setErrorStreamCallback { errors.incrementAndGet() } }.first)
        // The error callback is called once for each stderr line.
        assertEquals(30000, errors.get())
    }

    @Test
    fun shellProcessGivesUpAfterItsTimeout() {
        val begun = System.currentTimeMillis()
        // A timeout gives -2.
        assertEquals(-2, ShellProcess(ShellCommand("exec sleep 5")).setTimeout(1).exec())
        assertTrue(System.currentTimeMillis() - begun < 3_000)
        // exec hands the interruption on to its caller.
        assertTrue(Thread.interrupted())
    }

    @Test
    fun shellCommandSeparatorsRunAsWritten() {
        // and joins with " && ", enumerate with " ; " and end with " \n ", as the expected string
        // shows.
        val command = ShellCommand("echo a").and("echo b").enumerate("false").end("echo c")
        assertEquals("echo a && echo b ; false \n echo c", command.toString())
        // false is followed by ";", so the shell goes on, and the last echo leaves exit code 0.
        assertEquals(0 to listOf("a", "b", "c"), runShell(command))

        // appendFront puts the other command first and joins the two with AND.
        val front = ShellCommand("echo c").appendFront(Enumerator.AND, ShellCommand("echo a").enumerate("echo b"))
        assertEquals("echo a ; echo b && echo c", front.toString())
        val joined = ShellCommand("false").append(Enumerator.AND, ShellCommand("echo x").and("echo y"))
        assertEquals("false && echo x && echo y", joined.toString())
        // false stops the && chain, so the exit code is 1 and nothing is printed.
        assertEquals(1 to emptyList<String>(), runShell(joined))
    }

    @Test
    fun shellTaskCallsItsHandlers() {
        var success: Int? = null
        var failed = false
        // async returns a task, and the success handler receives exit code 0.
        ShellProcess(ShellCommand("true")).async().setSuccessHandler { success = it }.exec()
        ShellProcess(ShellCommand("exit 4")).async().setFailureHandler { failed = true }.exec()
        // Waits until both handlers have run.
        TestDevice.idleUntil { success == 0 && failed }

        var called = false
        val slow = ShellProcess(ShellCommand("exec sleep 5")).async().setTimeout(1)
            .setSuccessHandler { called = true }.setFailureHandler { called = true }.exec()
        // Once the timeout cancels the task, neither handler runs.
        TestDevice.idleUntil(4_000) { slow.isCancelled && slow.status == android.os.AsyncTask.Status.FINISHED }
        assertFalse(called)
    }

    @Test
    fun permissionOwnerAndRemountHelpersRunTheirCommands() {
        val dir = Files.createTempDirectory("shell").toFile()
        try {
            val files = listOf(File(dir, "a.sh"), File(dir, "b.sh")).onEach { it.writeText("") }
            // 750 gives the owner rwx, the group r-x and others nothing. With the trailing slash
            // and these flags, each file inside the directory gets that mode.
            ShellProcess.setPermissions(dir.path + "/", "750", false, false)
            files.forEach { assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(it.toPath()))) }
            // With the third argument true, the directory path alone also reaches the files.
            ShellProcess.setPermissions(dir.path, "700", true)
            assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(files[0].toPath())))

            // The machine's own uid lets chown succeed without root.
            val uid = ProcessBuilder("id", "-u").start().inputStream.bufferedReader().readText().trim()
            val logs = captureLogs {
                ShellProcess.setOwnerAndGroup(uid, null, true, dir.path)
                ShellProcess.setOwnerAndGroup(uid, "nosuchgroup-x", false, files[0].path)
                ShellProcess.setPermissions("/nonexistent/app.apk", "644", false)
            }
            val outcomes = listOf("successfully set", "Failed to set owner", "Failed to set permissions")
            // Only lines containing one of the phrases are kept, in log order: the owner change
            // succeeds, the unknown group fails and the missing file fails.
            assertEquals(outcomes, logs.mapNotNull { line -> outcomes.find { it in line } })

            // Remounting read-write through the shell reports true.
            assertTrue(ShellProcess.remountSystem("rw"))
        } finally {
            dir.deleteRecursively()
        }
    }
}
