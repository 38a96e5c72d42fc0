/*
 * Declares observer access and broadcast, with factories returning either a generic concurrent-set
 * observable or one typed for IObserver.
 */
package info.velnonor.utils.observable

interface IObservableObject<OBSERVER: Any> : IObservable<OBSERVER> {
    companion object {
        @JvmStatic
        fun <O : Any> create(): IObservableObject<O> {
            return ObservableInternalObject()
        }
        @JvmStatic
        fun createDefault(): IObservableObject<IObserver> {
            return DefaultObservableObject()
        }
    }

    fun getObservers(): Set<OBSERVER>;
    fun notifyObservers(block: (OBSERVER) -> Unit)
}
