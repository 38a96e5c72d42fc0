/*
 * Checks that ShellProcess returns the command's exit code and hands each output stream, split
 * into lines, to its callback. It also checks that output larger than a pipe holds does not block.
 * Without an error callback, stderr lines are merged after stdout in the output callback. A
 * timeout throws CommandExecutionException and stops the shell.
 */
package info.velnonor.wb_tools.shell

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellProcessTest {
    /**
     * Writes one line to each stream and exits 3, so every assertion can tell stdout, stderr and
     * the exit code apart.
     */
    private val script = "echo out; echo err >&2; exit 3"

    @Test
    fun givesExitCodeAndEachStreamToItsCallback() {
        var out = listOf<String>()
        var err = listOf<String>()
        val code = ShellProcess(Command(script)).setTimeout(5000)
            .setInputStreamCallback { out = it }
            .setErrorStreamCallback { err = it }
            .execute()

        assertEquals(3, code)
        assertEquals(listOf("out"), out)
        assertEquals(listOf("err"), err)

        // More output than a pipe holds is read while the command runs.
        assertEquals(0, ShellProcess(Command("seq 1 30000")).setTimeout(5000).setInputStreamCallback { out = it }.execute())
        assertEquals(30000, out.size)
    }

    @Test
    fun mergesErrorsIntoOutputWithoutErrorCallbackAndTimesOut() {
        var out = listOf<String>()
        assertEquals(3, ShellProcess(Command(script)).setAsRoot(true).setInputStreamCallback { out = it }.execute())
        assertEquals(listOf("out", "err"), out)

        // Creating and then deleting the temp file gives a unique path that does not exist, so
        // exists() becomes true only if touch ran.
        val marker = File.createTempFile("shell", ".marker").apply { delete() }
        val e = assertThrows(CommandExecutionException::class.java) {
            // The 200 ms timeout is far shorter than the one-second sleep.
            ShellProcess(Command("sleep 1; touch $marker")).setTimeout(200).execute()
        }
        assertEquals("Command timed out.", e.message)
        // The timed-out shell was stopped, so it never goes on to its next command.
        Thread.sleep(1500)
        assertFalse(marker.exists())
    }
}
