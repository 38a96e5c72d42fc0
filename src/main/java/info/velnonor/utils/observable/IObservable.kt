/*
 * Something observers can be added to and removed from.
 */
package info.velnonor.utils.observable

interface IObservable<O : Any> {
    fun addObserver(observer: O)

    fun removeObserver(observer: O)
}
