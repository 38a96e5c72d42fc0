/*
 * Runs a subclass's suspend run on the IO dispatcher and hands its Either result to a callback on
 * the Main dispatcher. The caller chooses the scope, which defaults to GlobalScope.
 */
package info.velnonor.functional

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

abstract class UseCase<out Type, in Params> {

    /**
     * Executes a use case and returns a coroutine result in a callback
     */
    fun execute(
        params: Params,
        scope: CoroutineScope = GlobalScope,
        onResult: suspend (Either<Failure, Type>) -> Unit = {}
    ) {
        scope.launch(Dispatchers.Main) {
            onResult(
                async(Dispatchers.IO) {
                    this@UseCase.run(params)
                }.await()
            )
        }
    }

    // implement this in subclasses
    abstract suspend fun run(params: Params): Either<Failure, Type>

    class None
}
