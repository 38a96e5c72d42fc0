/*
 * Creates the tools a ToolBox needs, each from one shared Context.
 */
package info.velnonor.wb_tools

import android.content.Context
import info.velnonor.wb_tools.device.DeviceTool
import info.velnonor.wb_tools.file.FileTool
import info.velnonor.wb_tools.root.RootTool
import info.velnonor.wb_tools.shell.ShellCommandErrorHandler
import info.velnonor.wb_tools.shell.ShellCommandExecutor
import info.velnonor.wb_tools.system.property.SystemPropertiesTool
import info.velnonor.wb_tools.system.settings.SystemSettingsTool

class ToolFactory (
    private val context: Context
) {

    val systemPropertiesTool: SystemPropertiesTool
        get() = SystemPropertiesTool()

    /**
     * Only deviceTool is cached. Its first read builds it with a fresh SystemPropertiesTool and
     * later reads return that same instance, while every other property constructs a new tool on
     * each access.
     */
    val deviceTool: DeviceTool by lazy {
        DeviceTool(context, systemPropertiesTool)
    }

    val systemSettingsTool: SystemSettingsTool
        get() = SystemSettingsTool(context)

    val shellCommandExecutor: ShellCommandExecutor
        get() = ShellCommandExecutor(ShellCommandErrorHandler())

    val rootTool: RootTool
        get() = RootTool()

    val fileTool: FileTool
        get() = FileTool(context)

    val urlTool: UrlTool
        get() = UrlTool()
}
