/*
 * Holds IObserver registrations in a lazily created concurrent set and inherits all add, remove
 * and notify behaviour.
 */
package info.velnonor.utils.observable

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class DefaultObservableObject : IObservableInternal<IObserver> {
    override val observerStore: MutableSet<IObserver> by lazy {
        Collections.newSetFromMap(ConcurrentHashMap(1))
    }
}
