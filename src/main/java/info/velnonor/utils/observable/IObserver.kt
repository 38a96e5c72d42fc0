/*
 * Marks an observer of the default observable object.
 */
package info.velnonor.utils.observable

interface IObserver
