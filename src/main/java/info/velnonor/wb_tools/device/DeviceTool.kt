/*
 * The tool box's slot for facts about the device, read through the given context and system
 * properties.
 */
package info.velnonor.wb_tools.device

import android.content.Context
import info.velnonor.wb_tools.system.property.SystemPropertiesTool

class DeviceTool(private val context: Context, private val systemPropertiesTool: SystemPropertiesTool)
