/*
 * Decides whether the device grants root by starting a "su" shell, writing "id" and "exit" to it
 * and checking whether its output contains a uid=0 line. hasRootAccess runs up to three attempts,
 * each on its own daemon thread through a FutureTask, all within one overall deadline. A fresh
 * ProcessOwner per attempt tracks the started process, so cancellation and the attempt's own
 * ending both lead to a single cleanup. Cleanup runs on another daemon thread, and a retry starts
 * only after the owner reports that the previous process was destroyed and its streams closed.
 */
package com.mivonia.utils.shell;

import info.velnonor.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public final class RootAccessProbe {

    private static final int MAX_ATTEMPTS = 3;
    /**
     * Caps the captured shell output at 16 KiB; more than this ends the attempt as TERMINAL.
     */
    private static final int MAX_OUTPUT_BYTES = 16 * 1024;
    /**
     * One deadline shared by all attempts, retry waits and cleanup waits.
     */
    private static final long DEFAULT_TIMEOUT_MILLIS = 25_000L;
    private static final long RETRY_DELAY_NANOS = TimeUnit.MILLISECONDS.toNanos(250L);
    private static final String UNEXPECTED_FAILURE_MESSAGE = "Root access probe failed unexpectedly";
    private static final byte[] ID_COMMAND = "id\nexit\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * Matches a whole line starting with uid=0, optionally followed by a parenthesised name and
     * more fields, e.g. "uid=0(root) gid=0(root)".
     */
    private static final Pattern ROOT_IDENTITY = Pattern
            .compile("^uid=0(?:\\([^\\r\\n)]*\\))?(?:[ \\t]+[^\\r\\n]*)?$", Pattern.MULTILINE);
    /**
     * Same line shape as ROOT_IDENTITY but for a nonzero uid such as "uid=2000(shell)".
     */
    private static final Pattern NON_ROOT_IDENTITY = Pattern
            .compile("^uid=[1-9][0-9]*(?:\\([^\\r\\n)]*\\))?(?:[ \\t]+[^\\r\\n]*)?$", Pattern.MULTILINE);

    private RootAccessProbe() {
    }

    /**
     * Returns true only if the stream was absent or closed without error; runtime failures are
     * also logged.
     */
    private static boolean closeQuietly(StreamSupplier supplier) {
        try {
            Closeable stream = supplier.get();
            if (stream != null) {
                stream.close();
            }
            return true;
        } catch (IOException ignored) {
            return false;
        } catch (RuntimeException e) {
            warnUnexpected(e);
            return false;
        }
    }

    /**
     * Returns true only when destroy succeeded, all three streams closed and waitFor returned;
     * this result becomes cleanupVerified, which gates retries.
     */
    private static boolean destroyAndClose(Process process) {
        boolean destroyed = false;
        boolean closed;
        try {
            process.destroy();
            destroyed = true;
        } catch (RuntimeException e) {
            warnUnexpected(e);
        } finally {
            // Non-short-circuit so every stream gets closed
            closed = closeQuietly(process::getOutputStream)
                    & closeQuietly(process::getInputStream)
                    & closeQuietly(process::getErrorStream);
        }
        try {
            // Waiting confirms the destroyed process has actually exited before cleanup is
            // reported as done.
            process.waitFor();
            return destroyed && closed;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (RuntimeException e) {
            warnUnexpected(e);
            return false;
        }
    }

    /**
     * Merging stderr into stdout means error text is read by the same loop, counts toward the
     * output cap and is checked by the identity patterns.
     */
    public static boolean hasRootAccess() {
        return hasRootAccess(() -> new ProcessBuilder("su").redirectErrorStream(true).start(), DEFAULT_TIMEOUT_MILLIS);
    }

    public static boolean hasRootAccess(ProcessFactory processFactory, long timeoutMillis) {
        // A non-positive timeout or an already interrupted thread returns false without starting
        // anything.
        if (timeoutMillis <= 0L || Thread.currentThread().isInterrupted()) {
            return false;
        }
        final long startedAt = System.nanoTime();
        final long timeoutNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        int attempt = 0;
        while (attempt < MAX_ATTEMPTS) {
            try {
                if (Thread.currentThread().isInterrupted() || remainingNanos(startedAt, timeoutNanos) <= 0L) {
                    return false;
                }
                AttemptResult result;
                // Each attempt gets its own owner, so cleanup of one process never affects the
                // next.
                ProcessOwner owner = new ProcessOwner();
                FutureTask<AttemptResult> attemptTask = new FutureTask<>(() -> runProbe(processFactory, owner));
                try {
                    Thread attemptThread = new Thread(attemptTask, "RootAccessProbe");
                    attemptThread.setDaemon(true);
                    attemptThread.start();
                    long waitNanos = remainingNanos(startedAt, timeoutNanos);
                    if (waitNanos <= 0L) {
                        return false;
                    }
                    // Waits no longer than the time left overall; the attempt thread keeps running
                    // until cancel below stops it.
                    result = attemptTask.get(waitNanos, TimeUnit.NANOSECONDS);
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // Only an IOException from starting or talking to the process is treated as
                    // retryable.
                    if (cause instanceof IOException) {
                        result = AttemptResult.RETRY;
                    } else if (cause instanceof InterruptedException) {
                        return false;
                    } else {
                        warnUnexpected(cause != null ? cause : e);
                        return false;
                    }
                } catch (TimeoutException e) {
                    return false;
                } finally {
                    // Always runs, so the process is released whether the attempt finished, failed
                    // or timed out; a repeated cleanup is a no-op because the owner clears its
                    // process reference.
                    owner.cancel();
                    attemptTask.cancel(true);
                }
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                if (result == AttemptResult.ROOT) {
                    return true;
                }
                if (result != AttemptResult.RETRY) {
                    return false;
                }
                attempt++;
                if (attempt == MAX_ATTEMPTS) {
                    return false;
                }
                // Only retry once the previous process has been verifiably cleaned up
                long retryNanos = remainingNanos(startedAt, timeoutNanos);
                // Fails when the latch doesn't count down in time or destroyAndClose reported a
                // failure.
                if (retryNanos <= 0L || !owner.awaitVerifiedCleanup(retryNanos)) {
                    return false;
                }
                retryNanos = remainingNanos(startedAt, timeoutNanos);
                if (retryNanos <= 0L) {
                    return false;
                }
                // Sleeps 250 ms, or less if the deadline is closer.
                TimeUnit.NANOSECONDS.sleep(Math.min(RETRY_DELAY_NANOS, retryNanos));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            } catch (RuntimeException e) {
                warnUnexpected(e);
                return false;
            }
        }
        return false;
    }

    /**
     * Example: a 25000 ms timeout is 25e9 ns; after 10 s have elapsed, 15e9 ns remain, and a
     * negative result means the deadline has passed.
     */
    private static long remainingNanos(long startedAt, long timeoutNanos) {
        return timeoutNanos - (System.nanoTime() - startedAt);
    }

    /**
     * Starts the process, sends the id command and reads everything until end of stream, then
     * classifies the output. A non-root identity with no root line is final. A nonzero exit is
     * retried even when a root line was seen, and otherwise the result is ROOT only when a root
     * line appeared.
     */
    private static AttemptResult runProbe(ProcessFactory processFactory, ProcessOwner owner)
            throws IOException, InterruptedException {
        try {
            Process process = processFactory.start();
            // A null process or one adopted after cancellation ends the attempt without retry.
            if (process == null || !owner.adopt(process)) {
                return AttemptResult.TERMINAL;
            }
            OutputStream outputStream = process.getOutputStream();
            outputStream.write(ID_COMMAND);
            outputStream.flush();

            ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
            InputStream inputStream = process.getInputStream();
            byte[] buffer = new byte[2048];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // Checked per chunk, so cancellation or oversized output stops reading as soon as
                // the next chunk arrives.
                if (owner.isCancelled() || outputBuffer.size() + bytesRead > MAX_OUTPUT_BYTES) {
                    return AttemptResult.TERMINAL;
                }
                outputBuffer.write(buffer, 0, bytesRead);
            }
            String output = outputBuffer.toString(StandardCharsets.UTF_8.name());
            boolean isRoot = ROOT_IDENTITY.matcher(output).find();
            boolean isNonRoot = NON_ROOT_IDENTITY.matcher(output).find();
            if (!isRoot && isNonRoot) {
                return AttemptResult.TERMINAL;
            }
            // Called only after stdin was written and stdout drained, so the shell has already
            // received exit.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                return AttemptResult.RETRY;
            }
            return isRoot ? AttemptResult.ROOT : AttemptResult.TERMINAL;
        } finally {
            // Guarantees the latch is released on every path, including exceptions, so
            // awaitVerifiedCleanup never waits for a cleanup that won't come.
            owner.finishAttempt();
        }
    }

    /**
     * Falls back to System.err if the logger itself throws, and drops the report if printing also
     * fails.
     */
    private static void warnUnexpected(Throwable throwable) {
        try {
            Logger.warn(throwable, () -> UNEXPECTED_FAILURE_MESSAGE);
        } catch (RuntimeException loggingFailure) {
            try {
                System.err.println(UNEXPECTED_FAILURE_MESSAGE);
                throwable.printStackTrace(System.err);
                System.err.println("Root access probe warning could not be logged");
                loggingFailure.printStackTrace(System.err);
            } catch (RuntimeException printFailure) {
                return;
            }
        }
    }

    /**
     * Supplies the process to probe; the default starts "su".
     */
    public interface ProcessFactory {
        Process start() throws IOException;
    }

    public interface StreamSupplier {
        Closeable get();
    }

    public enum AttemptResult {
        ROOT,
        TERMINAL,
        RETRY
    }

    /**
     * Shared between the attempt thread and the calling thread: it holds the current process, the
     * cancellation flag and a one-shot latch that records when cleanup finished and whether it
     * succeeded.
     */
    public static final class ProcessOwner {
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private final AtomicReference<Process> process = new AtomicReference<>();
        private final CountDownLatch cleanupFinished = new CountDownLatch(1);
        /**
         * Set when a process was handed over, so finishAttempt knows whether cleanup work exists.
         */
        private volatile boolean adopted;
        private volatile boolean cleanupVerified;

        private ProcessOwner() {
        }

        /**
         * Stores the process before checking the flag, so a cancel that happens at any point
         * either sees the process or is seen here; getAndSet in cleanup makes only one of them
         * destroy it.
         */
        public boolean adopt(Process newProcess) {
            adopted = true;
            process.set(newProcess);
            if (cancelled.get()) {
                cleanup();
                return false;
            }
            return true;
        }

        public boolean awaitVerifiedCleanup(long timeoutNanos) throws InterruptedException {
            return cleanupFinished.await(timeoutNanos, TimeUnit.NANOSECONDS) && cleanupVerified;
        }

        public void cancel() {
            cancelled.set(true);
            cleanup();
        }

        /**
         * Takes the process out atomically so concurrent calls clean it up only once, then
         * destroys and closes it off-thread. The latch counts down even if the thread can't be
         * started, though cleanupVerified then stays false.
         */
        public void cleanup() {
            Process current = process.getAndSet(null);
            if (current == null) {
                return;
            }
            try {
                Thread cleanupThread = new Thread(() -> {
                    try {
                        cleanupVerified = destroyAndClose(current);
                    } finally {
                        cleanupFinished.countDown();
                    }
                }, "RootAccessProbeCleanup");
                cleanupThread.setDaemon(true);
                cleanupThread.start();
            } catch (RuntimeException e) {
                cleanupFinished.countDown();
                warnUnexpected(e);
            }
        }

        /**
         * Without an adopted process there is nothing to clean up, so the attempt is immediately
         * marked as verified.
         */
        public void finishAttempt() {
            if (adopted) {
                cleanup();
            } else {
                cleanupVerified = true;
                cleanupFinished.countDown();
            }
        }

        public boolean isCancelled() {
            return cancelled.get();
        }
    }
}
