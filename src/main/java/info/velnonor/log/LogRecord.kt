/*
 * One log entry: a date string, an optional tag and message, a priority, and a label that defaults
 * to NONE.
 */
package info.velnonor.log

data class LogRecord(
    val date: String,
    val tag: String?,
    val priority: Int,
    val message: String?,
    val label: Label = Label.NONE
) {
    companion object {
        private val debugFormatRegex by lazy { Regex("\\([a-z A-Z]+\\.[a-z A-Z]+:\\d+\\)") }
    }

    val methodName: String? get() = null
}
