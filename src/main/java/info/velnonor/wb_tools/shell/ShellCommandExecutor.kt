/*
 * Wraps Android shell tools (am, pm, file commands, logcat, mount, sysfs reads) in methods that
 * check their arguments, build a Command string and run it through ShellProcess. Most action
 * methods return the Boolean from runCommand, which counts a run as successful only with exit code
 * 0 and, when checked, no stderr text. On failure, runCommand asks ShellCommandErrorHandler for a
 * corrected command and tries again. Query methods go through runCommandWithResultPattern, which
 * runs as root, joins stdout lines into one string and returns a Matcher that callers must call
 * find() on before reading groups. Empty-argument guards throw CommandExecutionException before
 * any process starts.
 */
package info.velnonor.wb_tools.shell

import info.velnonor.utils.extensions.empty
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.abs
import kotlin.math.log10

/**
 * The error handler is the only state the class keeps, and runCommand consults it only after a run
 * has failed.
 */
class ShellCommandExecutor(private val shellCommandErrorHandler: ShellCommandErrorHandler) {
    fun sleep(): Boolean {
        val sleepCommand = Command("input keyevent 223")
        // The error string is not checked here, so the exit code alone decides the result.
        return runCommand(sleepCommand, asRoot = true, checkErrorString = false)
    }

    // Writes an HDMI-CEC command to switch the display on or to standby
    fun changeDisplayPowerState(isPowerOn: Boolean): Boolean =
        runCommand(Command("echo ${ if (isPowerOn) "0x40 0x04" else "0xF0 0x36" } > /sys/class/cec/cmd"), asRoot = true, checkErrorString = false)

    fun forceStopPackage(packageId: String): Boolean {
        if (packageId.isEmpty()) throw CommandExecutionException("PackageId cannot be empty!")

        // Uses the defaults of runCommand, root with error-string checking, so any stderr output
        // counts as failure even when the exit code is 0.
        return runCommand(Command("am force-stop $packageId"))
    }

    fun moveFile(fromPath: String, toPath: String): Boolean {
        if (fromPath.isEmpty() || toPath.isEmpty()) throw CommandExecutionException("One of the arguments is empty!")

        return runCommand(Command("mv $fromPath $toPath"))
    }

    fun setPermissions(filePath: String, permission: Int, recursive: Boolean = false): Boolean {
        // The Int is written into the command as its decimal digits, so 644 becomes "chmod 644
        // path". The check rejects 1777 (above 777) and 64 (two digits, via length()).
        if (permission > 777 || permission.length() < 3) throw CommandExecutionException("Invalid permission! $permission")

        return runCommand(Command("chmod${if (recursive) " -R" else ""} $permission $filePath"))
    }

    fun setOwnerAndGroup(filePath: String, owner: String, group: String, recursive: Boolean = false): Boolean {
        if (filePath.isEmpty() || owner.isEmpty() || group.isEmpty()) throw CommandExecutionException("One of the arguments is empty!")

        return runCommand(Command("chown ${if (recursive) "-R" else ""} $owner:$group $filePath"))
    }

    fun removeFile(filePath: String): Boolean {
        if (filePath.isEmpty()) throw CommandExecutionException("FilePath cannot be empty!")

        val rmFileSuccessful = runCommand(Command("rm -rf $filePath"))

        // fileExists tests only for a regular file, so this second pass runs only when a plain
        // file is still there. Its result is ignored and the method returns the first attempt's
        // result.
        if (rmFileSuccessful && fileExists(filePath))
            runCommand(Command("rm -r $filePath"))

        return rmFileSuccessful
    }

    fun uninstallApp(packageId: String): Boolean {
        if (packageId.isEmpty()) throw CommandExecutionException("PackageId cannot be empty!")

        return runCommand(Command("pm uninstall $packageId"), checkErrorString = true)
    }

    fun installApp(appPath: String): Boolean {
        if (appPath.isEmpty()) throw CommandExecutionException("PackageId cannot be empty!")

        // Error-string checking is off, so only the exit code of pm install decides the result.
        return runCommand(Command("pm install -r -f $appPath"), checkErrorString = false)
    }

    fun installAppAndReboot(appPath: String): Boolean {
        if (appPath.isEmpty()) throw CommandExecutionException("PackageId cannot be empty!")

        // The && chaining means the APK is removed and the device rebooted only if each previous
        // step exits 0.
        return runCommand(Command("pm install -r -f -d $appPath && rm $appPath && reboot"))
    }

    fun disableApp(packageId: String, ignoreErrorString: Boolean = false): Boolean {
        if (packageId.isEmpty()) throw CommandExecutionException("PackageId cannot be empty!")

        // The caller's flag is inverted because runCommand asks whether to check stderr, not
        // whether to ignore it.
        return runCommand(Command("pm disable $packageId"), checkErrorString = !ignoreErrorString)
    }

    fun enableApp(packageId: String, ignoreErrorString: Boolean = false): Boolean {
        if (packageId.isEmpty()) throw CommandExecutionException("PackageId cannot be empty!")

        return runCommand(Command("pm enable $packageId"), checkErrorString = !ignoreErrorString)
    }

    fun isAppDisabled(packageId: String): Boolean {
        if (packageId.isEmpty()) throw CommandExecutionException("PackageId cannot be empty!")

        // The quoted id must be followed by a comma or the end of the text. Output lines are
        // joined with ", ", so for com.a the text "package:com.ab, package:com.a" skips com.ab and
        // matches the second entry.
        val pattern = Pattern.compile("package:(${Pattern.quote(packageId)})(,|$)")
        // If grep finds nothing it exits non-zero, runCommandWithResultPattern returns null and
        // the method returns false.
        val disabledAppsCommand = Command("pm list packages -d | grep $packageId")

        val matcher = runCommandWithResultPattern(disabledAppsCommand, pattern)
        if (matcher != null && matcher.find())
            return matcher.group(1) == packageId

        return false
    }

    fun copyFile(fromPath: String, toPath: String, isDirectory: Boolean = false, checkErrorString: Boolean = false): Boolean {
        if (fromPath.isEmpty() || toPath.isEmpty()) throw CommandExecutionException("One of the arguments is empty!")

        // Unlike most methods here, error-string checking is off by default.
        return runCommand(Command("cp ${if (isDirectory) "-r" else ""} $fromPath $toPath"), checkErrorString = checkErrorString)
    }

    fun findAppInSystemPrivApp(packageId: String): Boolean {
        if (packageId.isEmpty()) throw CommandExecutionException("PackageId cannot be empty!")

        // Relies on the exit code of ls: if the glob matches nothing, ls fails and the result is
        // false.
        val privAppsCommand = Command("ls -R /system/priv-app/$packageId*")

        return runCommand(privAppsCommand)
    }

    fun getAppNameOnFileSystemFromDataFolder(packageId: String): String {
        if (packageId.isEmpty()) throw CommandExecutionException("PackageId cannot be empty!")

        // Throws instead of returning null, so callers get either a name or an exception.
        return getAppNameOnFileSystemFromFolder(packageId, "/data/app")  ?: throw CommandExecutionException("Cannot find $packageId!")
    }

    fun getAppNameOnFileSystemSystemPrivApp(packageId: String): String {
        if (packageId.isEmpty()) throw CommandExecutionException("PackageId cannot be empty!")

        return getAppNameOnFileSystemFromFolder(packageId, "/system/priv-app") ?: throw CommandExecutionException("Cannot find $packageId!")
    }

    fun getAppPathFromPackageName(packageId: String): String? {
        if (packageId.isEmpty()) throw CommandExecutionException("PackageId cannot be empty!")

        // pm list packages -f prints entries like "package:/data/app/x/base.apk=com.a". Group 1
        // takes the text before the "=" that precedes the id, here "/data/app/x/base.apk".
        val pattern = Pattern.compile("package:(\\S*)=${Pattern.quote(packageId)}(,|$)")
        val packageAppPathCommand = Command("pm list packages -f | grep $packageId")

        val matcher = runCommandWithResultPattern(packageAppPathCommand, pattern)
        if (matcher != null && matcher.find())
            return matcher.group(1)

        return null
    }

    fun getWebViewFolderPathFromFolder(folderPath: String): String? {
        if (folderPath.isEmpty()) throw CommandExecutionException("FolderPath cannot be empty!")

        val privAppFolderPattern = Pattern.compile("([W,w]eb[V,v]iew)")
        val lsCommand = Command("ls $folderPath")

        val matcher = runCommandWithResultPattern(lsCommand, privAppFolderPattern)
        // Returns the first matching text in the joined listing, appended to the folder path; null
        // when ls fails or prints nothing.
        if (matcher != null && matcher.find() && matcher.group(0) != null)
            return "$folderPath/${matcher.group(1)}"

        return null
    }

    fun getWebViewAppPathFromFolder(webViewFolderPath: String): String? {
        if (webViewFolderPath.isEmpty()) throw CommandExecutionException("WebViewFolderPath cannot be empty!")

        val apkPattern = Pattern.compile("[A-z]*.apk")
        val lsCommand = Command("ls $webViewFolderPath")

        val matcher = runCommandWithResultPattern(lsCommand, apkPattern)
        if (matcher != null && matcher.find())
            // Only the first match in the joined listing is used.
            return "$webViewFolderPath/${matcher.group(0)}"

        return null
    }

    fun grantPermissionForPackage(permission: String, packageName: String): Boolean {
        if (permission.isEmpty()) throw CommandExecutionException(
            "Permission cannot be empty!"
        )
        if (packageName.isEmpty()) throw CommandExecutionException(
            "Package name cannot be empty!"
        )

        return runCommand(Command("pm grant $packageName $permission"))
    }

    fun screenCap(filePath: String, asRoot: Boolean): Boolean {
        if (filePath.isEmpty()) throw CommandExecutionException("FilePath cannot be empty!")

        // The caller chooses root, unlike most methods here, which run as root by default.
        return runCommand(Command("screencap -p $filePath"), asRoot = asRoot)
    }

    fun fetchLogcatLog(logcatFilePath: String): Boolean {
        if (logcatFilePath.isEmpty()) throw CommandExecutionException("LogcatFilePath cannot be empty!")

        val logcatCommand = Command("logcat -d > $logcatFilePath")
        // The first attempt runs without root. Only a failed attempt is repeated with root, the
        // default of runCommand.
        val logcatOutputCommandSuccessful = runCommand(logcatCommand, asRoot = false)

        return if (!logcatOutputCommandSuccessful)
            runCommand(logcatCommand)
        else
            logcatOutputCommandSuccessful
    }

    fun fetchBugreportLog(bugreportFilePath: String): Boolean {
        if (bugreportFilePath.isEmpty()) throw CommandExecutionException("bugreportFilePath cannot be empty!")

        val bugreportCommand = Command("bugreport > $bugreportFilePath")
        // Same fallback as fetchLogcatLog, with a 120-second timeout instead of the default 30
        // seconds. Stderr is ignored, so only the exit code decides.
        val bugreportOutputCommandSuccessful = runCommand(bugreportCommand, asRoot = false, checkErrorString = false, commandTimeout = 120000)

        return if (!bugreportOutputCommandSuccessful)
            runCommand(bugreportCommand, checkErrorString = false, commandTimeout = 120000)
        else
            bugreportOutputCommandSuccessful
    }

    /**
     * Succeeds when a trivial command exits 0 under root, since the error string is not checked.
     */
    fun tryRoot(): Boolean = runCommand(Command("echo msd"), checkErrorString = false)

    fun reboot(): Boolean = runCommand(Command("reboot"))

    fun shutDown(): Boolean = runCommand(Command("reboot -p"))

    fun fileExists(filePath: String): Boolean {
        if (filePath.isEmpty()) throw CommandExecutionException("FilePath cannot be empty!")

        // The shell test returns true only for regular files. Directories and missing paths give
        // false, and a false result still passes through the error handler.
        return runCommand(Command("[ -f $filePath ]"))
    }

    fun setDate(dateString: String): Boolean {
        if (dateString.isEmpty()) throw CommandExecutionException("DateString cannot be empty!")

        // The string is passed to date unchanged, so the caller must supply a format date accepts.
        return runCommand(Command("date $dateString"))
    }

    fun getEthernetMacAddress(): String? {
        val getMacAddressCommand = Command("cat /sys/class/net/eth0/address")
        val macAddressPattern = Pattern.compile(".*")

        val matcher = runCommandWithResultPattern(getMacAddressCommand, macAddressPattern)
        if (matcher != null && matcher.find())
            // ".*" takes the joined output up to the first line break, which for this one-line
            // file is the whole address.
            return matcher.group(0)

        return null
    }

    fun isExternalStorageDeviceConnected(): Boolean = findExternalStorageDevicePath() != null

    fun findExternalStorageDevicePath(): String? {
        val externalStorageDevicePathCommand = Command("mount | grep /mnt/media_rw")
        // Captures only the device name after the prefix, and the lookahead requires whitespace or
        // the end after it. "... on /mnt/media_rw/1234-ABCD type vfat" gives "1234-ABCD".
        val externalStorageDevicePathPattern = Pattern.compile("/mnt/media_rw/([A-Za-z0-9-]+)(?=\\s|$)")

        val matcher = runCommandWithResultPattern(externalStorageDevicePathCommand, externalStorageDevicePathPattern)
        if (matcher != null && matcher.find())
            return matcher.group(1)

        return null
    }

    fun saveLogToExternalStorageDevice(path: String, logFile: File): Boolean {
        if (path.isEmpty()) throw CommandExecutionException("Path cannot be empty!")

        // The result of mkdir is ignored, so a log folder that already exists does not stop the
        // copy.
        runCommand(Command("mkdir $path/log"), checkErrorString = false)
        return copyFile(logFile.absolutePath, "$path/log")
    }

    /**
     * Picks the connected interface, then prefers its current mode and falls back to its list of
     * modes.
     */
    fun getGiadaNativeResolution(): String = getHdmiResolutionFromPath(getConnectedHdmiInterfacePath())

    fun setTime(date: Date): Boolean {
        // Produces month, day, hour and minute, then the four-digit year, then seconds after a
        // dot, and passes the result to date.
        val dateToString = SimpleDateFormat("MMddHHmmyyyy.ss", Locale.getDefault()).format(date)
        return runCommand(Command("date $dateToString"))
    }

    fun setTimeZone(timeZone: String): Boolean {
        val timezoneSet = runCommand(Command("setprop persist.sys.timezone $timeZone"))
        // The broadcast is sent only after the property is set. The broadcast's own result is
        // ignored, and the method returns true.
        if (timezoneSet) {
            runCommand(Command("am broadcast -a android.intent.action.TIMEZONE_CHANGED --es time-zone $timeZone"))
            return true
        }
        return false
    }

    fun lookUpUsbPortBy(property: String, propertyFile: String): String? {
        val uartTtyPort = runCommandWithResultPattern(
            Command("find ./sys/devices/platform -name $propertyFile -type f -print0 | xargs -0 grep -l $property"),
            Pattern.compile("(.*)")
        )

        if (uartTtyPort != null && uartTtyPort.find()) {
            val portInfo = uartTtyPort.group(0)
            val splittedPortInfo = portInfo?.split("/")

            // Takes the next-to-last path segment, the folder holding the matched file:
            // ".../ttyS1/uevent" gives "ttyS1". With several matches the joined text "a/b/f,
            // c/d/f" splits to [a, b, "f, c", d, f], giving "d". A result without "/" gives index
            // -1, so getOrNull returns null.
            return splittedPortInfo?.getOrNull(splittedPortInfo.size - 2)
        }

        return null
    }

    fun isErrorDialogShowing(): Boolean {
        val currentFocusCommand = Command("dumpsys window windows | grep -E 'mCurrentFocus'")
        val currentFocusPattern = Pattern.compile("(.*)")

        val matcher = runCommandWithResultPattern(currentFocusCommand, currentFocusPattern)
        if (matcher != null && matcher.find()) {
            val errorTypeMessage = matcher.group(0)
            // True when the focused-window line names an error or not-responding dialog.
            return errorTypeMessage?.contains(regex = Regex("Application Error|Application Not Responding")) ?: false
        }

        return false
    }

    fun restartApplication(packageName: String) {
        if (packageName.isEmpty()) throw CommandExecutionException("PackageName cannot be empty!")

        // The ";" lets am start run whether or not force-stop succeeded. The combined result is
        // discarded.
        runCommand(Command("am force-stop $packageName; am start -a android.intent.action.MAIN -c android.intent.category.LAUNCHER $packageName"), checkErrorString = false)
    }

    fun dumpLogcat(logFolderPath: String) {
        if (logFolderPath.isEmpty()) throw CommandExecutionException("Log folder path cannot be empty!")

        // The millisecond suffix gives each dump its own file instead of overwriting the last one.
        val logFilePath = "$logFolderPath/logcat-${System.currentTimeMillis()}"

        runCommand(Command("logcat -d > $logFilePath"), checkErrorString = false)
        // Results of both steps are ignored, so a failed dump leaves no trace for the caller.
        runCommand(Command("chmod 777 $logFilePath"), checkErrorString = false)
    }

    fun isServerReachable(serverUrl: String): Boolean {
        if (serverUrl.isEmpty()) throw CommandExecutionException("Server url cannot be empty!")

        val pingServerCommand = Command("ping -c 4 -W 4 $serverUrl")
        // Reachable means at least one reply line such as "64 bytes from" appears in the output.
        val pingServerPattern = Pattern.compile("\\d+\\sbytes\\sfrom")

        val matcher = runCommandWithResultPattern(pingServerCommand, pingServerPattern)
        // A null Matcher, from a non-zero ping exit or empty output, gives false.
        if (matcher != null)
            return matcher.find()

        return false
    }

    fun fetchAppPath(packageName: String): String {
        if (packageName.isEmpty()) throw CommandExecutionException("Package name cannot be empty!")

        // Returns an empty string instead of null when no path is found.
        return getAppPathFromPackageName(packageName) ?: String.empty
    }

    fun listCertificateFilesInDirectory(directoryPath: String): List<String> {
        if (directoryPath.isEmpty()) throw CommandExecutionException("Directory path cannot be empty!")

        var lsResult = listOf<String>()
        // Runs ShellProcess directly, so there is no error-string check and no correction retry.
        // Only the exit code is tested.
        val exitCode = ShellProcess(Command("ls -1 $directoryPath"))
            .setAsRoot(true)
            .setInputStreamCallback { lsResult = it }
            .execute()

        if (exitCode == 0)
            // The extension test ignores case, so "CA.PEM" is kept while "ca.pem.bak" is dropped.
            return lsResult.filter { it.matches(Regex(".*\\.(crt|pem|cer)$", RegexOption.IGNORE_CASE)) }

        return emptyList()
    }

    fun readFileContent(filePath: String): List<String> {
        if (filePath.isEmpty()) throw CommandExecutionException("File path cannot be empty!")

        var fileContent = listOf<String>()
        // The path is quoted so paths containing spaces reach cat as one argument.
        val exitCode = ShellProcess(Command("cat \"$filePath\""))
            .setAsRoot(true)
            .setInputStreamCallback { fileContent = it }
            .execute()

        // A file with no output is reported the same way as a failed read, as an empty list.
        if (exitCode == 0 && fileContent.isNotEmpty())
            return fileContent

        return emptyList()
    }

    // On failure, retries with the error handler's corrected command, giving up after five retries
    fun runCommand(command: Command, asRoot: Boolean = true, checkErrorString: Boolean = true, commandTimeout: Long = 30000, retries: Int = 0): Boolean {
        // Once the retry count exceeds five, the method throws instead of returning false, so even
        // Boolean callers can get an exception.
        if (retries > 5)
            throw CommandExecutionException("Unable to execute command ${command.get()}")

        var errorString = ""
        val wasCommandSuccessful = ShellProcess(command).apply {
            // Stderr is collected only when checking is on. Otherwise errorString stays empty,
            // success depends on the exit code alone, and the handler receives an empty string.
            setErrorStreamCallback { if (checkErrorString) errorString += it.joinToString() }
            setTimeout(commandTimeout)
            setAsRoot(asRoot)
        }.execute().isSuccessful(errorString)

        if (wasCommandSuccessful)
            return true

        val correctedCommand = shellCommandErrorHandler.getCorrectedCommand(command, errorString)
        // A null correction ends the attempts with false. A corrected command keeps the same root,
        // checking and timeout settings.
        return if (correctedCommand != null)
            runCommand(correctedCommand, asRoot, checkErrorString, commandTimeout, retries + 1)
        else false
    }

    private fun getConnectedHdmiInterfacePath(): String {
        val connectedHdmiPath = getConnectedHdmiInterfacePathByName("card0-HDMI-A-1")
        // HDMI-A-1 is tried first and DP-1 second. If neither reports connected, the result is
        // empty.
        if (connectedHdmiPath.isNotEmpty()) return connectedHdmiPath

        return getConnectedHdmiInterfacePathByName("card0-DP-1")
    }

    private fun getConnectedHdmiInterfacePathByName(interfaceName: String): String {
        val hdmiInterfaceExistsCommand = Command("cat /sys/class/graphics/fb0/device/drm/card0/$interfaceName/status")
        val hdmiInterfaceExistsPattern = Pattern.compile(".*")

        val matcher = runCommandWithResultPattern(hdmiInterfaceExistsCommand, hdmiInterfaceExistsPattern)
        if (matcher != null && matcher.find())
            // The status output must equal "connected" exactly.
            if (matcher.group(0) == "connected")
                return "/sys/class/graphics/fb0/device/drm/card0/$interfaceName"

        return String.empty
    }

    private fun getHdmiResolutionFromPath(interfacePath: String): String {
        val modeResolution = getHdmiResolutionFromMode(interfacePath)
        if (modeResolution.isNotEmpty()) return modeResolution

        return getHdmiResolutionFromModes(interfacePath)
    }

    private fun getHdmiResolutionFromMode(interfacePath: String): String {
        val interfaceModeCommand = Command("cat $interfacePath/mode")
        val interfaceModePattern = Pattern.compile(".*")

        val matcher = runCommandWithResultPattern(interfaceModeCommand, interfaceModePattern)
        if (matcher != null && matcher.find())
            // Keeps the text before the first "p", so "1920x1080p60" gives "1920x1080".
            return matcher.group(0)?.split("p")?.get(0) ?: String.empty

        return String.empty
    }

    private fun getHdmiResolutionFromModes(interfacePath: String): String {
        val interfaceModeCommand = Command("cat $interfacePath/modes")
        // Takes the first width-by-height pair of three or four digits each, so "1920x1080p60,
        // 1280x720p60" gives "1920x1080".
        val interfaceModePattern = Pattern.compile("(\\d{3,4}x\\d{3,4})")

        val matcher = runCommandWithResultPattern(interfaceModeCommand, interfaceModePattern)
        if (matcher != null && matcher.find())
            return matcher.group(1)?.split("p")?.get(0) ?: String.empty

        return String.empty
    }

    private fun getAppNameOnFileSystemFromFolder(packageId: String, folderPath: String): String? {
        val privAppPattern = Pattern.compile("$packageId.*")
        val fileNameCommand = Command("ls $folderPath")

        val matcher = runCommandWithResultPattern(fileNameCommand, privAppPattern)
        if (matcher != null && matcher.find())
            // ".*" runs to the end of the joined listing, so splitting on "," keeps only the first
            // entry. "com.a-1, com.b" gives "com.a-1".
            return matcher.group(0)?.split(",")?.get(0)

        return null
    }

    private fun runCommandWithResultPattern(command: Command, patternToMatch: Pattern): Matcher? {
        var output = ""
        // Always runs as root, without error-string checking or correction retries. Stdout lines
        // are joined with joinToString's default ", " separator.
        val wasCommandSuccessful = ShellProcess(command).apply {
            setAsRoot(true)
            setInputStreamCallback { output = it.joinToString() }
        }.execute() == 0

        // A non-zero exit or empty stdout gives null, which every caller treats as not found.
        if (wasCommandSuccessful && output.isNotEmpty())
            return patternToMatch.matcher(output)

        return null
    }

    /**
     * Success needs both exit code 0 and an empty collected error string.
     */
    private fun Int.isSuccessful(errorString: String) = this == 0 && errorString.isEmpty()

    // Number of decimal digits
    private fun Int.length(): Int {
        // Zero is handled separately because log10(0) is negative infinity. For 644, log10 gives
        // about 2.81, which truncates to 2, plus 1 is 3.
        return when(this) {
            0 -> 1
            else -> log10(abs(this.toDouble())).toInt() + 1
        }
    }
}
