/*
 * Writes log records as tab-separated lines to a file in the log directory and keeps that file
 * small. log filters by priority, finds the calling frame for the tag and pushes a record into a
 * serialized subject. One computation-thread subscriber appends each record, then publishes the
 * new file length; a length past 5 MiB triggers rotation into numbered backups. runMigrations
 * converts legacy archives and timestamp-named files into the same numbered scheme.
 */
package info.velnonor.log.tree

import android.util.Log
import info.velnonor.log.BaseTree
import info.velnonor.log.Label
import info.velnonor.log.LogRecord
import info.velnonor.log.Logging
import info.velnonor.log.Priority
import info.velnonor.unzip
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import timber.log.Timber

public class FileTree : BaseTree() {

    /**
     * Counts records dropped since the last successful write; only the single write subscriber
     * touches it.
     */
    private var failedWrites = 0
    /**
     * Serialized so log may be called from any thread; records are written in arrival order.
     */
    private val logBuffer: Subject<LogRecord> = PublishSubject.create<LogRecord>().toSerialized()
    private var flushCompleted: BehaviorSubject<Long> = BehaviorSubject.create<Long>()

    init {
        // observeOn hands records to one worker at a time, so appends never interleave.
        logBuffer.observeOn(Schedulers.computation())
            .subscribe { logRecord ->
                if (isFilePathMissing) return@subscribe

                // Any failure while opening, writing or measuring the file counts as one dropped
                // record, and the subscription keeps running.
                runCatching {
                    val file = File(Logging._filePath, Logging.fileName)
                    // A priority outside Priority's declaration order throws here and is reported
                    // as a failed write.
                    val priority = Priority.values()[logRecord.priority]
                    val tag = logRecord.tag.orEmpty()
                    val content = "${logRecord.date}\t$priority\t$tag\t${logRecord.message}\n"
                    // The file is opened in append mode for each record, so after a rotation
                    // renames it the next write creates a fresh file.
                    FileOutputStream(file, true).use { it.write(content.encodeToByteArray()) }
                    // Emitted synchronously, so any rotation finishes before the next record is
                    // taken.
                    flushCompleted.onNext(file.length())
                }
                    .onSuccess { reportWritesResumed() }
                    .onFailure { error -> reportWriteFailed(error) }
            }

        // subscribeOn does not move Subject emissions, so rotation runs on the writing thread; a
        // length of 5,242,881 bytes passes the filter, 5,242,880 does not.
        flushCompleted.subscribeOn(Schedulers.io())
            .filter { fileSize -> fileSize > LOG_FILE_MAX_SIZE_THRESHOLD }
            .subscribe { rotateLogs() }
    }

    /**
     * With no path set, records are skipped without being counted as dropped.
     */
    private val isFilePathMissing: Boolean
        get() = Logging._filePath.isEmpty()

    /** Unpacks legacy log archives and renames or deletes legacy log files in the log directory. */
    private fun migrateLegacyLogFiles() {
        // One runCatching wraps every step, so a failure stops the remaining steps and is only
        // logged.
        runCatching {
            // An archive is deleted only when unzip reports success.
            Logging.logArchives.forEach { file -> if (file.unzip(File(Logging._filePath))) file.delete() }
            // Keeps files whose name before the last dot parses as a timestamp, newest first.
            val logFiles = File(Logging._filePath).listFiles()
                ?.filter { file -> runCatching { LOG_FILE_TIME_FORMAT.parse(file.name.substringBeforeLast(".")) }.getOrNull() != null }
                ?.sortedByDescending { file -> LOG_FILE_TIME_FORMAT.parse(file.name.substringBeforeLast(".")) }
                ?.toMutableList()
            // The five newest are removed from the list so the delete below removes only older
            // ones.
            logFiles?.apply {
                // Take the five most recent log files and rename these with a suffix index.
                take(5).let { recentLogFiles ->
                    removeAll(recentLogFiles)
                    recentLogFiles.forEach { logFile ->
                        val index = getHighestLogIndex()
                        // getHighestLogIndex rescans the directory for each file, so the suffix
                        // reflects the names present at that moment.
                        logFile.renameTo(File(logFile.parent, "${Logging.fileName}.${index + 1}.log"))
                    }
                }
            }
            logFiles?.forEach { file -> file.delete() }
            // Delete legacy app state log file.
            File(Logging._filePath, LEGACY_APP_STATE_FILE_NAME)
                .takeIf { file -> file.exists() }
                ?.delete()
        }.onFailure { error ->
            if (Timber.treeCount > 0) Timber.e(error, "Unable to migrate legacy logs!")
        }
    }

    private fun reportWriteFailed(error: Throwable) {
        // Post-increment: only the first failure of a streak writes to logcat.
        if (failedWrites++ == 0) {
            val file = File(Logging._filePath, Logging.fileName)
            val stackTrace = Log.getStackTraceString(error)
            Log.println(Log.ERROR, LOGCAT_TAG, "Unable to write to $file, dropping log records\n$stackTrace")
        }
    }

    /**
     * Reports the dropped count once after a failure streak and resets it.
     */
    private fun reportWritesResumed() {
        if (failedWrites > 0) {
            Log.println(Log.WARN, LOGCAT_TAG, "Log file writable again, $failedWrites log records were dropped")
            failedWrites = 0
        }
    }

    /** Returns the highest index found in the names of the log files, or 0. */
    private fun getHighestLogIndex(): Int {
        // Names like x.y.2.log and x.y.4.log give 4; a missing or non-numeric third part counts as
        // 0.
        val files = File(Logging._filePath).listFiles() ?: return 0
        val logIndexes = files
            .filter { file -> runCatching { file.name.endsWith(".log") }.getOrDefault(false) }
            .map { file -> runCatching { file.name.split(".")[2].toInt() }.getOrDefault(0) }
        return maxOf(logIndexes.maxOrNull() ?: 0, 0)
    }

    private fun rotateLogs() {
        if (isFilePathMissing || !Logging.isAllowedToRotate) return
        val files = File(Logging._filePath).listFiles() ?: return
        val logFiles = files
            .filter { file -> file.name.endsWith(".log") }
            .sortedWith(compareByDescending { file -> getIndex(file) })
        // Index 5 or more is deleted; a file without a numeric index counts as 0 and becomes
        // .1.log.
        logFiles.forEach { file ->
            if (getIndex(file) + 1 > 5) {
                // Delete old backups
                file.delete()
            } else {
                file.renameTo(File(file.parent, "${Logging.fileName}.${getIndex(file) + 1}.log"))
            }
        }
    }

    private fun getIndex(file: File): Int = runCatching {
        file.name.split(".")[2].toInt()
    }.getOrNull() ?: 0

    public override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (!Logging.isDebugEnabled && priority < Priority.INFO.priority) return
        // A fresh Throwable captures the stack; the first frame outside Timber and this logging
        // package is taken as the caller, or null.
        val stackTrace = Throwable().stackTrace
        val stackTraceElement = stackTrace.firstOrNull { element ->
            val className = element.className
            !(className.startsWith("timber.log")
                    || className.startsWith("info.velnonor.log")
                    || className == Timber::class.java.name)
        }
        val enhancedTag = Logging.buildEnhancedTag(tag, stackTraceElement)
        val label = Label.labelOrNull(tag) ?: Label.NONE

        // Only enqueues, so log does no file I/O on the caller's thread.
        logBuffer.onNext(LogRecord(Logging.formatLogTime(), enhancedTag, priority, message, label))
    }

    /**
     * The constructor does not migrate, so legacy files stay as they are until this is called.
     */
    fun runMigrations() {
        migrateLegacyLogFiles()
    }

    companion object {
        const val LEGACY_APP_STATE_FILE_NAME = "appState.log"

        private const val LOGCAT_TAG = "FileTree"
        private const val LOG_FILE_MAX_SIZE_THRESHOLD = 5 * 1024 * 1024
        private val LOG_FILE_TIME_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss", Locale.US)
    }
}
