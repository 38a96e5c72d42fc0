/*
 * A generic observable whose observers live in a lazily created, ConcurrentHashMap-backed set, so
 * duplicates collapse and order is unspecified.
 */
package info.velnonor.utils.observable

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class ObservableInternalObject<OBSERVER : Any> : IObservableInternal<OBSERVER> {
    override val observerStore: MutableSet<OBSERVER> by lazy {
        Collections.newSetFromMap(ConcurrentHashMap(1))
    }
}
