/*
 * The tool box's slot for the device's system settings, read through the given context.
 */
package info.velnonor.wb_tools.system.settings

import android.content.Context

class SystemSettingsTool(private val context: Context)
