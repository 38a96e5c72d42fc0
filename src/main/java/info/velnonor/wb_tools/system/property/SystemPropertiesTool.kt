/*
 * The tool box's slot for the device's system properties.
 */
package info.velnonor.wb_tools.system.property

class SystemPropertiesTool
