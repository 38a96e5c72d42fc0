/*
 * A Timber debug tree that builds each tag from the first stack frame outside the logging code.
 * That way the tag points at the real call site. The caller's frame and any explicit tag go to
 * Logging.buildEnhancedTag.
 */
package info.velnonor.log

import timber.log.Timber

open class BaseDebugTree(private val showMethodName: Boolean) : Timber.DebugTree() {

    /**
     * Returning empty drops Timber's own class-name tag, so the tag comes only from log.
     */
    override fun createStackElementTag(element: StackTraceElement) = ""

    override fun log(
        priority: Int,
        tag: String?,
        message: String,
        t: Throwable?
    ) {
        val skippedClassNamePrefixes = arrayOf(
            "timber.log", // skip timber's calls
            "info.velnonor.log.Logger",
            "info.velnonor.log.BaseDebugTree",
            "info.velnonor.log.tree"
        )

        val stackTrace = Throwable().stackTrace

        // first stack frame outside of the logging infrastructure
        var element: StackTraceElement? = null
        // Frames run from innermost outward. If every frame matches a prefix, element stays null.
        for (frame in stackTrace) {
            val className = frame.className
            if (Timber::class.java.name == className) {
                continue
            }
            if (!skippedClassNamePrefixes.any { prefix -> className.startsWith(prefix) }) {
                element = frame
                break
            }
        }

        super.log(priority, Logging.buildEnhancedTag(tag, element), message, t)
    }
}
