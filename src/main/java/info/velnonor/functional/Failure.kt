/*
 * The failures a use case reports through Either.Left. BaseFailure carries its own message for
 * cases that the fixed objects do not name.
 */
package info.velnonor.functional

sealed class Failure {
    object NetworkConnection : Failure()
    object ServerError : Failure()
    object FileDownloadError : Failure()
    object InstallError : Failure()
    object EmptyServerUrl : Failure()
    object InvalidServerUrl : Failure()

    class BaseFailure(val message: String) : Failure() {
        override fun toString(): String = "BaseFailure($message)"
    }
}
