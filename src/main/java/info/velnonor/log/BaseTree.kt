/*
 * The base type for custom Timber trees in this package.
 */
package info.velnonor.log

import timber.log.Timber

abstract class BaseTree : Timber.Tree()
