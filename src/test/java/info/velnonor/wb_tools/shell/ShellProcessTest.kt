package info.velnonor.wb_tools.shell

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellProcessTest {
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
    }

    @Test
    fun mergesErrorsIntoOutputWithoutErrorCallbackAndTimesOut() {
        var out = listOf<String>()
        assertEquals(3, ShellProcess(Command(script)).setAsRoot(true).setInputStreamCallback { out = it }.execute())
        assertEquals(listOf("out", "err"), out)

        val e = assertThrows(CommandExecutionException::class.java) {
            ShellProcess(Command("sleep 2")).setTimeout(200).execute()
        }
        assertEquals("Command timed out.", e.message)
    }
}
