/*
 * Thrown when a ToolBox is asked for a tool it was not built with.
 */
package info.velnonor.wb_tools

class ToolNotInitializedException : IllegalStateException("The tool was not initialized in this ToolBox.")
