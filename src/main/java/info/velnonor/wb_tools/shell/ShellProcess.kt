/*
 * Runs one Command by starting an su or sh interpreter, writing the command and then exit to its
 * stdin, and waiting for it to finish. Set root mode, timeout and callbacks through the chained
 * setters before calling execute(). Callbacks receive the whole output as one list of lines, and
 * only after the process has exited; the streams are drained while it runs, so a full pipe cannot
 * block it. A positive timeout switches from a blocking wait to polling.
 * Failures become CommandExecutionException, and otherwise the exit code is returned.
 */
package info.velnonor.wb_tools.shell

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

class ShellProcess(private val command: Command) {
    private var asRoot: Boolean = false
    /**
     * Milliseconds. A value of 0 or less means waiting without a limit.
     */
    private var timeOut: Long = 0

    private var inputStreamCallback: ((List<String>) -> Unit)? = null

    private var errorStreamCallback: ((List<String>) -> Unit)? = null

    fun setTimeout(timeOut: Long): ShellProcess {
        this.timeOut = timeOut
        return this
    }

    fun setAsRoot(asRoot: Boolean): ShellProcess {
        this.asRoot = asRoot
        return this
    }

    fun setErrorStreamCallback(callback: (List<String>) -> Unit): ShellProcess {
        errorStreamCallback = callback
        return this
    }

    fun setInputStreamCallback(callback: (List<String>) -> Unit): ShellProcess {
        inputStreamCallback = callback
        return this
    }

    /**
     * Returns the exit code. It returns -1 for exceptions other than IO, interrupt or
     * CommandExecutionException, which are rethrown as CommandExecutionException.
     */
    fun execute(): Int {
        return try {
            val processBuilder = when (asRoot) {
                true -> ProcessBuilder("su")
                else -> ProcessBuilder("sh")
            }

            // Without an error callback, stderr joins stdout; with one, it is read apart for it
            processBuilder.redirectErrorStream(errorStreamCallback == null)
            val process = processBuilder.start()

            // Closing stdin through use, after the trailing exit, lets the shell terminate so the
            // wait below can return.
            process.outputStream.use {
                it.write("${command.get()}\n".toByteArray())
                it.write("exit\n".toByteArray())
            }

            val inputLines = readLinesAsync(process.inputStream)
            val errorLines = if (errorStreamCallback != null) readLinesAsync(process.errorStream) else null

            // For example, setTimeout(5000) polls for at most about five seconds before throwing
            // "Command timed out.".
            val exitValue = if (timeOut > 0) {
                waitFor(process, timeOut)
            } else {
                process.waitFor()
            }

            // When redirectErrorStream(true) was set, stderr is merged into this stream.
            if(inputStreamCallback !=null) {
                try {
                    inputLines.get()
                        .also {
                            inputStreamCallback?.invoke(it)
                        }
                } catch (ioEx: ExecutionException) {
                    throw CommandExecutionException("Unable to read lines from input stream!", ioEx.cause)
                }
            }

            if (errorLines != null) {
                try {
                    errorLines.get()
                        .also {
                            errorStreamCallback?.invoke(it)
                        }
                } catch (ioEx: ExecutionException) {
                    throw CommandExecutionException("Unable to read lines from error stream!", ioEx.cause)
                }
            }

            process.inputStream.close()
            process.outputStream.close()
            process.errorStream.close()

            return exitValue
        } catch (e: Exception) {
            // Maps IOException to "Execution failed for: <command>!" and InterruptedException to
            // "<command> timed out!". It keeps the original exception as the cause.
            when (e) {
                is CommandExecutionException -> throw e
                is IOException -> throw CommandExecutionException(
                    "Execution failed for: ${command.get()}!",
                    e
                )
                is InterruptedException -> throw CommandExecutionException(
                    "${command.get()} timed out!",
                    e
                )
                else -> -1
            }
        }
    }

    /**
     * Polls exitValue(), which throws IllegalThreadStateException while the process still runs,
     * and sleeps at most 100 ms per round. With timeout 250 it sleeps 100, 100, then about 51, and
     * then destroys the process and throws. The +1 avoids a zero-length sleep when under a
     * millisecond remains.
     */
    private fun waitFor(process: Process, timeout: Long): Int {
        val startTime = System.nanoTime()
        var remaining = TimeUnit.MILLISECONDS.toNanos(timeout)

        do {
            try {
                return process.exitValue()
            } catch (ignore: IllegalThreadStateException) {
                if (remaining > 0) {
                    Thread.sleep(
                            Math.min(
                                    TimeUnit.NANOSECONDS.toMillis(remaining) + 1,
                                    100
                            )
                    )
                }
            }

            // Recomputed from the start time, so time overshot while sleeping counts against the
            // limit.
            remaining = TimeUnit.MILLISECONDS.toNanos(timeout) - (System.nanoTime() - startTime)
        } while (remaining > 0)

        process.destroy()
        throw CommandExecutionException("Command timed out.")
    }

    // Reads the whole stream on its own thread, so the process never waits for the reader
    private fun readLinesAsync(stream: InputStream): FutureTask<List<String>> =
        FutureTask { BufferedReader(InputStreamReader(stream)).readLines() }
            .also { Thread(it).apply { isDaemon = true }.start() }
}
