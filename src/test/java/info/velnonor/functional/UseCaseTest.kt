/*
 * Checks the UseCase base class: run executes off the main thread, and the result callback runs on
 * it, for both Right and Left results. The second test runs ValidateServerUrlUseCase, built from
 * AppModule providers, on an input that is not a URL. It expects Failure.EmptyServerUrl.
 */
package info.velnonor.functional

import android.os.Looper
import info.velnonor.device.service.TestDevice
import info.velnonor.device.service.api.ApiDataSource
import info.velnonor.device.service.api.usecase.ValidateServerUrlUseCase
import info.velnonor.device.service.di.AppModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UseCaseTest {
    @Test
    fun runsOffMainAndDeliversOnMain() {
        val main = Looper.getMainLooper().thread
        // Right holds the thread that run executed on; a params value of 0 or below gives Left
        // with a message.
        val useCase = object : UseCase<Thread, Int>() {
            override suspend fun run(params: Int): Either<Failure, Thread> =
                if (params > 0) Either.Right(Thread.currentThread()) else Either.Left(Failure.BaseFailure("bad $params"))
        }
        val results = mutableListOf<String>()
        // A SupervisorJob keeps one failing child from cancelling the other; the scope is
        // cancelled in finally.
        val scope = CoroutineScope(SupervisorJob())
        try {
            // Each result tells whether it came on the main thread, then what it holds.
            useCase.execute(1, scope) { results += "${Thread.currentThread() == main} " + it.fold({ f -> "$f" }, { w -> "${w == main}" }) }
            useCase.execute(0, scope) { results += "${Thread.currentThread() == main} " + it.fold({ f -> "$f" }, { "right" }) }
            TestDevice.idleUntil { results.size == 2 }
            // Compared as a set because the two calls may finish in either order; "true false"
            // means the callback ran on main while run did not.
            assertEquals(setOf("true false", "true BaseFailure(bad 0)"), results.toSet())
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun appUseCaseReportsItsFailure() {
        val app = RuntimeEnvironment.getApplication()
        val retrofit = AppModule.provideRetrofit(AppModule.provideOkHttpClient())
        val useCase = ValidateServerUrlUseCase(AppModule.provideToolBox(app), ApiDataSource(retrofit))
        var result: Either<Failure, UseCase.None>? = null
        // Called without a scope argument.
        useCase.execute("not a url") { result = it }
        TestDevice.idleUntil { result != null }
        assertTrue(result!!.isLeft && result!!.rightOrNull == null)
        // Input that is not a URL is reported as EmptyServerUrl.
        assertEquals(Failure.EmptyServerUrl, result!!.asLeft().failure)
    }
}
