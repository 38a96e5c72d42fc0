/*
 * Supplies default observer bookkeeping over one mutable set that each implementer provides.
 * getObservers hands back that live store, not a copy.
 */
package info.velnonor.utils.observable

interface IObservableInternal<OBSERVER : Any> : IObservableObject<OBSERVER> {
    val observerStore: MutableSet<OBSERVER>

    override fun getObservers(): Set<OBSERVER> {
        return observerStore;
    }

    override fun addObserver(observer: OBSERVER) {
        observerStore.add(observer)
    }

    override fun notifyObservers(block: (OBSERVER) -> Unit) {
        // With the ConcurrentHashMap-backed stores used here, iteration is weakly consistent, so
        // an observer may remove itself during a notification without an exception.
        observerStore.iterator().let { mutableIterator ->
            while (mutableIterator.hasNext()) {
                block.invoke(mutableIterator.next())
            }
        }
    }

    override fun removeObserver(observer: OBSERVER) {
        observerStore.remove(observer)
    }
}
