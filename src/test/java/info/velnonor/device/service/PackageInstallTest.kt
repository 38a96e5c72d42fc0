package info.velnonor.device.service

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import info.velnonor.device.service.TestDevice.PLAYER_PACKAGE
import info.velnonor.device.service.TestDevice.app
import info.velnonor.device.service.activity.MainActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PackageInstallTest {
    private val waiting = mutableMapOf<Int, CompletableDeferred<PackageInstallStatus>>()

    @After
    fun cleanUp() {
        // Removal is done by both session and deferred, so only this test's entries are dropped.
        waiting.forEach { (session, result) -> PackageInstallResults.remove(session, result) }
        InstallerStandIn.refusal = null
    }

    private fun register(session: Int) = PackageInstallResults.register(session, PLAYER_PACKAGE).also { waiting[session] = it }

    /** The installer's result broadcast, as the system sends it to the session's receiver. */
    private fun result(session: Int, status: Int, packageName: String?) {
        // The intent names the receiver class and its action explicitly, so delivery does not
        // depend on intent resolution.
        app.sendBroadcast(Intent(PackageInstallResultReceiver.action(app)).setClass(app, PackageInstallResultReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName))
        // Idling the main looper runs the receiver before await is called.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The last argument, 50, bounds the wait; a session that gets no result in that time ends in
     * PackageInstallTimeoutException.
     */
    private fun await(session: Int) = runBlocking { awaitPackageInstallResult(session, PLAYER_PACKAGE, waiting[session]!!, 50) }

    @Test
    fun receiverHandsTheStatusToTheWaitingInstall() {
        register(9001)
        result(9001, PackageInstaller.STATUS_SUCCESS, PLAYER_PACKAGE)
        assertEquals(PackageInstallStatus(PackageInstaller.STATUS_SUCCESS, PLAYER_PACKAGE, null), await(9001))
    }

    @Test
    fun anotherPackageFailsAndNoResultTimesOut() {
        register(9002)
        register(9003)
        register(9004)
        result(9002, PackageInstaller.STATUS_SUCCESS, "com.example.other")
        // A success reported for a different package is turned into STATUS_FAILURE_INVALID.
        assertEquals(PackageInstaller.STATUS_FAILURE_INVALID, await(9002).status)
        // A result without a package name is taken as the expected package's.
        result(9003, PackageInstaller.STATUS_FAILURE_STORAGE, null)
        assertEquals(PackageInstaller.STATUS_FAILURE_STORAGE, await(9003).status)

        // Session 9004 never gets a broadcast, so the timeout carries its session id and a null
        // status.
        val timeout = assertThrows(PackageInstallTimeoutException::class.java) { await(9004) }
        assertEquals(9004, timeout.sessionId)
        assertNull(timeout.status)
    }

    @Test
    fun refusedInstallThrowsWithTheStatus() {
        InstallerStandIn.refusal = "Blocked by policy"
        val handler = Robolectric.buildActivity(MainActivity::class.java).create().get().signageApplicationHandler
        // The install runs on Dispatchers.Default so that this thread is free to idle the main
        // looper while the install waits for its result broadcast.
        val install = CoroutineScope(Dispatchers.Default).async { handler.installSignageApplication() }
        TestDevice.idleUntil { install.isCompleted }

        val refused = install.getCompletionExceptionOrNull() as PackageInstallException
        assertEquals(PackageInstaller.STATUS_FAILURE, refused.status)
        assertTrue(refused.message!!.endsWith("Blocked by policy"))
    }
}
