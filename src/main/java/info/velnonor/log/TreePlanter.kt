/*
 * Builds the Timber trees that Logging plants. Every accessor returns a new instance, so two reads
 * of fileTree give two distinct trees. Only logProviderTree gets the LogObservable passed to the
 * constructor.
 */
package info.velnonor.log

import info.velnonor.log.tree.FileTree
import info.velnonor.log.tree.HyperLinkLogcatTree
import info.velnonor.log.tree.LogProviderTree
import info.velnonor.log.tree.LogcatTree

/**
 * Plants log "trees", e.g. implementations for the [Timber.Tree] to trace events like log messages and errors
 */
class TreePlanter(private val logObservable: LogObservable) {

    fun getHyperLinkLogcatTree(
        showMethodName: Boolean = true
    ): HyperLinkLogcatTree {

        return  HyperLinkLogcatTree(showMethodName)
    }

    val logcatTree: LogcatTree
        get() = LogcatTree()

    val fileTree: FileTree
        get() = FileTree()

    val logProviderTree: LogProviderTree
        get() = LogProviderTree(logObservable)
}
