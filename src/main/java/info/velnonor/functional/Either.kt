/*
 * A result that is either a Left holding a failure or a Right holding a value. fold hands the
 * held object to the matching function; rightOrNull and asLeft read one side directly.
 */
package info.velnonor.functional

sealed class Either<out L, out R> {
    data class Left<out L>(val failure: L) : Either<L, Nothing>()

    data class Right<out R>(val value: R) : Either<Nothing, R>()

    val isLeft: Boolean
        get() = this is Left<L>

    val rightOrNull: R?
        get() = (this as? Right<R>)?.value

    /**
     * Throws ClassCastException on a Right, so callers check isLeft or rightOrNull first.
     */
    fun asLeft(): Left<L> = this as Left<L>

    fun <T> fold(fnL: (L) -> T, fnR: (R) -> T): T =
        when (this) {
            is Left -> fnL(failure)
            is Right -> fnR(value)
        }
}
