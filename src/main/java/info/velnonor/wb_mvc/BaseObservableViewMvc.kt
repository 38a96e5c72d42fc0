/*
 * A view wrapper that passes its events on to the listeners registered with it.
 */
package info.velnonor.wb_mvc

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

abstract class BaseObservableViewMvc<L : Any> : BaseViewMvc() {
    private val listenerSet: MutableSet<L> = Collections.newSetFromMap(ConcurrentHashMap())

    protected val listeners: Set<L>
        get() = Collections.unmodifiableSet(listenerSet)

    fun registerListener(listener: L) {
        listenerSet.add(listener)
    }

    fun unregisterListener(listener: L) {
        listenerSet.remove(listener)
    }
}
