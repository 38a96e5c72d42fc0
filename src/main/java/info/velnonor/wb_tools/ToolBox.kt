/*
 * Holds an optional set of device, system, shell, file, root and URL tools behind accessors that
 * fail when a tool was never supplied. Instances come only from the nested Builder, either
 * directly or through getDefaultToolBox, which fills every slot from a ToolFactory. A partial box
 * is allowed, and asking for an absent tool throws ToolNotInitializedException when it is accessed
 * rather than when the box is built.
 */
package info.velnonor.wb_tools

import info.velnonor.wb_tools.device.DeviceTool
import info.velnonor.wb_tools.file.FileTool
import info.velnonor.wb_tools.root.RootTool
import info.velnonor.wb_tools.shell.ShellCommandExecutor
import info.velnonor.wb_tools.system.property.SystemPropertiesTool
import info.velnonor.wb_tools.system.settings.SystemSettingsTool

/**
 * The constructor is private so every instance passes through Builder, and each slot stays null
 * unless its setter was called.
 */
class ToolBox private constructor(
    private val _systemPropertiesTool: SystemPropertiesTool? = null,
    private val _systemSettingsTool: SystemSettingsTool? = null,
    private val _rootTool: RootTool? = null,
    private val _fileTool: FileTool? = null,
    private val _shellCommandExecutor: ShellCommandExecutor? = null,
    private val _deviceTool: DeviceTool? = null,
    private val _urlTool: UrlTool? = null
) {
    companion object {
        /**
         * Reads each tool from the factory once. Most factory properties create a new object per
         * read, so this box keeps its own instances, while deviceTool is the factory's shared lazy
         * one.
         */
        fun getDefaultToolBox(toolFactory: ToolFactory): ToolBox {
            return Builder()
                .deviceTool(toolFactory.deviceTool)
                .systemPropertiesTool(toolFactory.systemPropertiesTool)
                .systemSettingsTool(toolFactory.systemSettingsTool)
                .fileTool(toolFactory.fileTool)
                .urlTool(toolFactory.urlTool)
                .rootTool(toolFactory.rootTool)
                .shellCommandExecutor(toolFactory.shellCommandExecutor)
                .build()
        }
    }

    /**
     * Every accessor follows the same rule: return the stored tool or throw. For example, a box
     * built with only fileTool set throws when rootTool is read.
     */
    val systemPropertiesTool: SystemPropertiesTool
        @Throws(ToolNotInitializedException::class)
        get() = _systemPropertiesTool ?: throw ToolNotInitializedException()

    val systemSettingsTool: SystemSettingsTool
        @Throws(ToolNotInitializedException::class)
        get() = _systemSettingsTool ?: throw ToolNotInitializedException()

    val rootTool: RootTool
        @Throws(ToolNotInitializedException::class)
        get() = _rootTool ?: throw ToolNotInitializedException()

    val shellCommandExecutor: ShellCommandExecutor
        @Throws(ToolNotInitializedException::class)
        get() = _shellCommandExecutor ?: throw ToolNotInitializedException()

    val fileTool: FileTool
        @Throws(ToolNotInitializedException::class)
        get() = _fileTool ?: throw ToolNotInitializedException()

    val deviceTool: DeviceTool
        @Throws(ToolNotInitializedException::class)
        get() = _deviceTool ?: throw ToolNotInitializedException()

    val urlTool: UrlTool
        @Throws(ToolNotInitializedException::class)
        get() = _urlTool ?: throw ToolNotInitializedException()

    /**
     * Setters return the Builder through apply so that calls chain. Calling a setter twice keeps
     * the last value, and build may run repeatedly to give separate boxes that share the same tool
     * objects.
     */
    data class Builder(
        private var systemPropertiesTool: SystemPropertiesTool? = null,
        private var systemSettingsTool: SystemSettingsTool? = null,
        private var rootTool: RootTool? = null,
        private var fileTool: FileTool? = null,
        private var shellCommandExecutor: ShellCommandExecutor? = null,
        private var deviceTool: DeviceTool? = null,
        private var urlTool: UrlTool? = null
    ) {
        fun systemPropertiesTool(systemPropertiesTool: SystemPropertiesTool) =
            apply { this.systemPropertiesTool = systemPropertiesTool }

        fun systemSettingsTool(systemSettingsTool: SystemSettingsTool) =
            apply { this.systemSettingsTool = systemSettingsTool }

        fun rootTool(rootTool: RootTool) = apply { this.rootTool = rootTool }

        fun shellCommandExecutor(shellCommandExecutor: ShellCommandExecutor) =
            apply { this.shellCommandExecutor = shellCommandExecutor }

        fun fileTool(fileTool: FileTool) = apply { this.fileTool = fileTool }

        fun deviceTool(deviceTool: DeviceTool) = apply { this.deviceTool = deviceTool }

        fun urlTool(urlTool: UrlTool) = apply { this.urlTool = urlTool }

        // Arguments go by position in constructor order. The tool types are all distinct, so a
        // misordered argument fails to compile instead of filling the wrong slot.
        fun build() = ToolBox(
            systemPropertiesTool,
            systemSettingsTool,
            rootTool,
            fileTool,
            shellCommandExecutor,
            deviceTool,
            urlTool
        )
    }
}
