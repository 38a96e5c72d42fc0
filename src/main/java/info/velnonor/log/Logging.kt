/*
 * Sets up Timber logging for the app and exposes where the logs live. initialize picks a logs
 * directory under the app's files directory, runs file-tree migrations, plants a hyperlink logcat
 * tree, a file tree and a provider tree, and records the process type and an optional file name.
 * After that, the getters resolve the log file and its archives from _filePath, and read message
 * counts from the planted logcat tree. Listeners attach to one lazily created LogObservable, which
 * reaches the provider tree through TreePlanter. destroy uproots every tree, and only then can
 * initialize run again.
 */
package info.velnonor.log

import android.content.Context
import info.velnonor.log.tree.HyperLinkLogcatTree
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import timber.log.Timber

object Logging {

    /**
     * SimpleDateFormat is not thread-safe, so formatLogTime locks on this instance for every use;
     * with the zone fixed to UTC, the trailing z prints UTC.
     */
    private val LOG_LINE_TIME_FORMAT: SimpleDateFormat = SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss z",
        Locale.US
    ).also {
        it.timeZone = TimeZone.getTimeZone("UTC")
    }

    const val LOG_FILE_NAME = "velnonor.log"
    const val LOG_ARCHIVE_NAME = "archivedLogs"

    /**
     * Created once and handed to every TreePlanter built below, so listeners registered here share
     * the observable that each LogProviderTree receives.
     */
    private val logObservable: LogObservable by lazy { LogObservable() }
    /**
     * Each read builds a new TreePlanter.
     */
    private val treePlanter: TreePlanter
        get() = TreePlanter(logObservable)

    var isDebugEnabled = false
    var isAllowedToRotate: Boolean = false
    var logFileName: String? = null

    var processType: String = "UNKNOWN"
        private set

    /**
     * Holds the path of the logs directory
     */
    internal var _filePath: String = ""

    /**
     * These counts come from the first planted HyperLinkLogcatTree; before initialize or after
     * destroy there is none, so they read 0.
     */
    val numberOfWarnLogs: Long
        get() = Timber.forest()
            .filterIsInstance<HyperLinkLogcatTree>()
            .getOrNull(0)?.getCounterWarn()?.toLong() ?: 0

    val numberOfErrorLogs: Long
        get() = Timber.forest()
            .filterIsInstance<HyperLinkLogcatTree>()
            .getOrNull(0)?.getCounterError()?.toLong() ?: 0

    val numberOfInfoLogs: Long
        get() = Timber.forest()
            .filterIsInstance<HyperLinkLogcatTree>()
            .getOrNull(0)?.getCounterInfo()?.toLong() ?: 0

    val fileName: String
        get() {
            return logFileName ?: LOG_FILE_NAME
        }

    /**
     * A call while any tree is planted returns at once and ignores every argument, including
     * logFileName.
     */
    fun initialize(
        context: Context,
        isAllowedToRotate: Boolean,
        logFileName: String? = null,
        processType: String? = null
    ) {
        // only initialize once, as long as no trees are planted
        if (Timber.forest().isNotEmpty()) return

        this.isAllowedToRotate = isAllowedToRotate
        this.processType = processType ?: "UNKNOWN"

        val treePlanter: TreePlanter = this.treePlanter
        // If the logs subdirectory cannot be created, logs go straight into the files directory.
        val dirPath: String = try {
            getLogsDirectoryFromPath(context.filesDir.absolutePath)
        } catch (e: FileNotFoundException) {
            context.filesDir.absolutePath
        }

        this._filePath = dirPath
        // A null argument keeps the value logFileName already had; set before the migrations so
        // they name the backups after this log file.
        if (logFileName != null) {
            this.logFileName = logFileName
        }

        // run all migrations that are needed before applying changes to the log tree
        treePlanter.fileTree.runMigrations()

        // Every treePlanter property read builds a fresh tree, so this FileTree is a different
        // instance from the one migrated above.
        Timber.plant(
            treePlanter.getHyperLinkLogcatTree(true),
            treePlanter.fileTree,
            treePlanter.logProviderTree
        )
    }


    /**
     * Possibility to add any implementation of a log listener so the app can provide the change further to the UI
     */
    fun registerLogListener(listener: LogObservable.Listener) {
        logObservable.registerListener(listener)
    }

    fun unregisterLogListener(listener: LogObservable.Listener) {
        logObservable.unregisterListener(listener)
    }

    /**
     * mkdirs also creates missing parents; the exception is thrown only when the directory is
     * absent and creation fails.
     */
    private fun getLogsDirectoryFromPath(filesDir: String): String {
        val dir = File(filesDir, "logs")
        if (!dir.exists() && !dir.mkdirs()) {
            throw FileNotFoundException("Unable to create logs file")
        }
        return dir.absolutePath
    }

    /**
     * Creates a enhanced tag out of the process type and the tag/logger name
     * Example:
     * "[Main Process] [OnboardingInteractor]"
     */
    fun buildEnhancedTag(explicitTag: String?, caller: StackTraceElement?): String {
        // With processType "Main Process", a null or empty tag gives "[Main Process]", and tag
        // "Foo" gives "[Main Process] [Foo]".
        return buildString {
            append("[$processType]")
            // If Timber.tag() is used, the tag parameter will contain a string --
            // If not, we don't want a "null" to show up in the string.
            if (!explicitTag.isNullOrEmpty()) {
                append(" [$explicitTag]")
            }
        }
    }

    fun destroy() {
        // This empties the forest, so the counters fall back to 0 and the next initialize runs in
        // full.
        Timber.uprootAll()
    }

    /**
     * Formats the given date as a log line time in UTC
     */
    internal fun formatLogTime(date: Date = Date()): String {
        return synchronized(LOG_LINE_TIME_FORMAT) {
            LOG_LINE_TIME_FORMAT.format(date)
        }
    }

    fun getFileParent(): String? {
        return logFile.parentFile?.absolutePath
    }

    fun getFilePath(): String {
        return logFile.absolutePath
    }

    /**
     * Every read goes through getFile, so it may create an empty file and can throw IOException;
     * getFilePath and getFileParent inherit both effects.
     */
    val logFile: File
        get() {
            return getFile(_filePath, fileName)
        }

    /**
     * Verifies the existence and provides access to the file (R/W)
     */
    internal fun getFile(logDir: String, fileName: String): File {
        val file = File(logDir, fileName)
        // createNewFile first: the file tree's writer may create the file at the same moment.
        if (!file.createNewFile() && !file.exists()) {
            throw IOException("Unable to load log file")
        }
        if (!file.canWrite()) {
            throw IOException("Log file is not writeable")
        }
        return file
    }

    /**
     * listFiles returns null when _filePath is not a readable directory, which gives an empty
     * list; files.filter keeps only regular files named with the archive prefix, in no guaranteed
     * order.
     */
    val logArchives: List<File>
        get() {
            val files = File(_filePath)
                .listFiles()

            return if (files != null) {
                files
                    .filter { it.name.startsWith(LOG_ARCHIVE_NAME) && it.isFile }
            } else {
                emptyList()
            }
        }
}
