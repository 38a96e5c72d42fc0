/*
 * Wraps an Android Context to read and write app assets and files, validate APK archives and
 * report internal storage usage. Blocking helpers copy streams synchronously, while the suspend
 * methods all go through writeInputStreamToFile, which runs on Dispatchers.IO, checks for
 * coroutine cancellation on each buffer and reports progress and speed through optional callbacks.
 * The assets, files directory and package manager are looked up from the context only on first
 * use.
 */
package info.velnonor.wb_tools.file

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.os.StatFs
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class FileTool(context: Context) {
    private val assetManager: AssetManager by lazy { context.assets }
    private val filesDir: File by lazy { context.filesDir }
    private val packageManager: PackageManager by lazy { context.packageManager }

    /**
     * Any exception from parsing the archive is swallowed and reported as false, so a missing or
     * unreadable path gives false rather than throwing.
     */
    fun validateApk(apkPath: String): Boolean {
        return runCatching {
            packageManager.getPackageArchiveInfo(apkPath, 0) != null
        }.getOrDefault(false)
    }

    fun readAssetToString(assetName: String): String {
        val inputStream = assetManager.open(assetName)
        inputStream.use { stream ->
            val buffer = ByteArray(stream.available())
            stream.read(buffer)
            return String(buffer)
        }
    }

    /**
     * Streams the asset in 8 KiB chunks and returns whether the destination exists after the
     * flush; a missing asset or an unwritable path throws instead of returning false.
     */
    fun copyFileFromAssets(fileName: String, destination: String): Boolean {
        val fromAssets = assetManager.open(fileName)
        fromAssets.use {
            FileOutputStream(destination).use { stream ->
                val buffer = ByteArray(8 * 1024)
                var read: Int = it.read(buffer)
                while (read != -1) {
                    stream.write(buffer, 0, read)
                    read = it.read(buffer)
                }
                stream.flush()
                return File(destination).exists()
            }
        }
    }

    /**
     * The destination's current length is passed as the expected size, so progress is only
     * computed when the destination already has content.
     */
    suspend fun copyFile(source: File, destination: File) {
        val inputStream = FileInputStream(source)
        writeInputStreamToFile(inputStream, destination, destination.length())
    }

    suspend fun writeAssetToFile(assetToCopy: String, destination: File) {
        val inputStream = assetManager.open(assetToCopy)
        writeInputStreamToFile(inputStream, destination, destination.length())
    }

    fun writeJsonStringToFile(jsonString: String, destination: File) {
        val bufferedWriter = BufferedWriter(FileWriter(destination))
        bufferedWriter.use { it.write(jsonString) }
    }

    /**
     * Each line is followed by a newline, so the result always ends with one unless the file is
     * empty, which gives an empty string.
     */
    fun readJsonFileToString(source: File): String {
        val stringBuilder = StringBuilder()
        BufferedReader(FileReader(source)).use { bufferedReader ->
            bufferedReader.lineSequence().forEach {
                stringBuilder.append(it).append("\n")
            }
        }

        return stringBuilder.toString()
    }

    /**
     * Both streams are closed by writeInputStreamToOutputStream once copying ends.
     */
    fun writeFromInputStreamToFile(inputStream: InputStream, destination: File) {
        writeInputStreamToOutputStream(inputStream, FileOutputStream(destination))
    }

    /**
     * Unless partial is set, any existing destination is removed first, so the copy starts from an
     * empty file; with partial, bytes are appended to what is already there, such as a resumed
     * download.
     */
    suspend fun writeFromInputStreamToFile(
        inputStream: InputStream,
        destination: File,
        expectedFileSize: Long = 0,
        partial: Boolean = false,
        onError: ((Throwable) -> Unit)? = null,
        onProgress: ((Double, Double) -> Unit)? = null,
    ) {
        if (destination.exists() && !partial) {
            destination.delete()
        }
        writeInputStreamToFile(
            inputStream,
            destination,
            expectedFileSize,
            partial,
            onError,
            onProgress,
        )
    }

    fun readByteArrayFromFile(file: File): ByteArray {
        val inputStream = FileInputStream(file)
        val returnArray = ByteArray(inputStream.available())
        inputStream.read(returnArray)
        inputStream.close()
        return returnArray
    }

    fun readStringFromFile(file: File): String {
        val inputStream = FileInputStream(file)
        val returnArray = ByteArray(inputStream.available())
        inputStream.read(returnArray)
        inputStream.close()
        return String(returnArray)
    }

    /**
     * The loop stops on the first read that returns zero or less, and both streams are closed on
     * exit, including the caller's output stream.
     */
    fun writeInputStreamToOutputStream(inputStream: InputStream, outputStream: OutputStream) {
        inputStream.use { source ->
            outputStream.use { destination ->
                val buffer = ByteArray(1024)
                var bytesRead: Int
                while (source.read(buffer).also { bytesRead = it } > 0) {
                    destination.write(buffer, 0, bytesRead)
                }
            }
        }
    }

    /**
     * Used bytes equal total minus free blocks times block size; with 4096-byte blocks, 1000
     * blocks and 250 free, this gives 4,096,000 minus 1,024,000, or 3,072,000.
     */
    val internalStorageUsedSpace: Long
        get() {
            val stat = StatFs(filesDir.path)
            return (stat.blockSizeLong * stat.blockCountLong) -
                    (stat.blockSizeLong * stat.freeBlocksLong)
        }

    val internalStorageTotalSpace: Long
        get() {
            val stat = StatFs(filesDir.path)
            return stat.blockSizeLong * stat.blockCountLong
        }

    private suspend fun writeInputStreamToFile(
        inputStream: InputStream,
        destination: File,
        fileSize: Long,
        partial: Boolean = false,
        onError: ((Throwable) -> Unit)? = null,
        onProgress: ((Double, Double) -> Unit)? = null,
    ) {
        // The body runs on the IO dispatcher so the blocking reads and writes never run on the
        // caller's thread.
        withContext(Dispatchers.IO) {
            var totalBytes: Long = 0
            var bytesFor1s: Long = 0
            var ts: Long = System.nanoTime()
            try {
                inputStream.use { inputStream ->
                    // The second argument opens the file in append mode when partial is true and
                    // truncates it otherwise; a file that cannot be opened goes to onError.
                    BufferedOutputStream(
                        FileOutputStream(
                            destination,
                            partial
                        )
                    ).use { outputStream ->
                        var read: Int
                        val bytes = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (inputStream.read(bytes).also { read = it } >= 0) {
                            // Throws CancellationException if the coroutine was cancelled; it is
                            // not an IOException, so it skips onError and propagates to the
                            // caller.
                            ensureActive()
                            // If the destination disappears mid-copy, the resulting
                            // FileNotFoundException is an IOException and is therefore delivered
                            // to onError.
                            if (destination.exists()) {
                                outputStream.write(bytes, 0, read)
                            } else {
                                throw FileNotFoundException()
                            }
                            totalBytes += read.toLong()
                            bytesFor1s += read.toLong()
                            // Report progress and speed at most once per second
                            if (fileSize > 0 && System.nanoTime() - ts >= TimeUnit.MILLISECONDS.toNanos(1000)) {
                                // Progress is a percentage of fileSize; 5,242,880 bytes written of
                                // 10,485,760 expected gives 50.0.
                                val progress = totalBytes.toDouble() / fileSize * 100
                                onProgress?.invoke(
                                    progress,
                                    showNetworkSpeed(bytesFor1s, System.nanoTime() - ts)
                                )
                                // The per-second byte count and timestamp restart together so each
                                // speed sample covers only the latest interval.
                                bytesFor1s = 0
                                ts = System.nanoTime()
                            }
                        }
                    }
                }
            } catch (error: IOException) {
                // Only IOExceptions are caught; with no onError callback they are silently
                // dropped.
                onError?.invoke(error)
            }
        }
    }

    // Transfer speed in KiB per second
    private fun showNetworkSpeed(bytes: Long, nanoSec: Long): Double {
        // Under one second, the byte count is scaled up to a full second; 512,000 bytes in 0.5 s
        // gives factor 2, 1,024,000 bytes per second and 1000.0.
        return if (nanoSec < TimeUnit.SECONDS.toNanos(1)) {
            val factor = TimeUnit.SECONDS.toNanos(1).toDouble() / nanoSec
            val speedInBytesPerSecond: Double = bytes * factor
            (speedInBytesPerSecond.roundToLong()) / ONE_KB
        } else {
            // The elapsed time is truncated to whole seconds, so 2,048,000 bytes over 1.5 s
            // divides by 1 and gives 2000.0.
            bytes / ONE_KB / TimeUnit.NANOSECONDS.toSeconds(nanoSec)
        }
    }

    companion object {
        private const val ONE_KB = 1024.0
    }
}
