/*
 * Drives ConnectivityMonitor against Robolectric's shadow ConnectivityManager. activate registers
 * network callbacks and reports the current state. The test then fires onAvailable and onLost on
 * every registered callback, and inactive unregisters them again. Observers added before activate
 * hear nothing until it runs, and one added later hears the current state once.
 */
package info.velnonor.utils.connectivity

import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class ConnectivityMonitorTest {
    private class Recorder : ConnectivityMonitor.Listener {
        val events = mutableListOf<String>()
        override fun onNetworkConnection() { events += "up" }
        override fun onNetworkLost() { events += "lost" }
    }

    @Test
    fun tellsObserversOfConnectionAndLoss() {
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val monitor = ConnectivityMonitor(app)
        val early = Recorder()
        monitor.addObserver(early)
        assertEquals(emptyList<String>(), early.events)
        // Before activate, the monitor reports not connected.
        assertFalse(monitor.isConnected())

        monitor.activate()
        // activate reports the state the shadow manager already holds, which here is connected.
        assertEquals(listOf("up"), early.events)
        // A late observer gets the current state; the others are not told again.
        val late = Recorder()
        monitor.addObserver(late)
        assertEquals(listOf("up"), late.events)
        assertEquals(listOf("up"), early.events)

        val network = ShadowNetwork.newInstance(1)
        // onAvailable while already up adds no event, so available followed by lost leaves just
        // one new lost.
        manager.networkCallbacks.forEach { it.onAvailable(network) }
        manager.networkCallbacks.forEach { it.onLost(network) }
        assertFalse(monitor.isConnected())
        assertEquals(listOf("up", "lost"), early.events)
        assertEquals(listOf("up", "lost"), late.events)

        monitor.removeObserver(late)
        manager.networkCallbacks.forEach { it.onAvailable(network) }
        assertTrue(monitor.isConnected())
        assertEquals(listOf("up", "lost", "up"), early.events)
        // late was removed, so it still holds only its two earlier events.
        assertEquals(2, late.events.size)

        monitor.inactive()
        // inactive unregisters every callback that activate added.
        assertTrue(manager.networkCallbacks.isEmpty())
    }
}
