/*
 * Exposes root state two ways: isRooted probes synchronously on every read through a delegate,
 * while hasRootAccess suspends on the shared async checker.
 */
package info.velnonor.wb_tools.root

import com.mivonia.utils.shell.RootAccessProbe
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Supplies root state and coalesced on-demand verification.
 */
class RootTool(private val asyncChecker: AsyncRootAccessChecker = ProcessRootAccessChecker.checker) {

    val isRooted by RootPropertyDelegate()

    /**
     * Runs one shared root probe without letting callers cancel the operation for others.
     */
    suspend fun hasRootAccess(): Boolean = asyncChecker.hasRootAccess()

    /**
     * Reads the root state, falling back to false if probing throws.
     */
    inner class RootPropertyDelegate(private val isRooted: Boolean = false) :
        ReadOnlyProperty<RootTool, Boolean> {

        /**
         * Returns the given flag, probing only when root is not already proven.
         */
        override operator fun getValue(thisRef: RootTool, property: KProperty<*>): Boolean {
            // The delegate at isRooted is built with the default false, so reads of that property
            // always reach the probe.
            if (isRooted) {
                return true
            }

            // Runs on the reading thread with no coalescing, and any thrown exception becomes
            // false.
            return runCatching { RootAccessProbe.hasRootAccess() }
                .getOrElse { false }
        }
    }
}
