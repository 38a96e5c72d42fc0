/*
 * Covers the generic observer registry and the listener and view helpers of the view MVC base,
 * using a ConfigurationDialogViewMvc inflated under Robolectric. The registry holds observers,
 * notifies them through a lambda, and lets an observer be removed during notification. The view
 * MVC passes button clicks to every listener registered at that moment.
 */
package info.velnonor.utils.observable

import android.view.LayoutInflater
import android.view.View
import info.velnonor.device.service.R
import info.velnonor.device.service.activity.configuration.AppType
import info.velnonor.device.service.activity.configuration.ConfigurationDialogViewMvc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ObservableTest {
    @Test
    fun registryAddsNotifiesAndRemoves() {
        class Seen { val events = mutableListOf<String>() }
        val observable = IObservableObject.create<Seen>()
        val a = Seen()
        val b = Seen()
        observable.addObserver(a)
        // Adding a twice keeps one entry, so a records each event once.
        observable.addObserver(a)
        observable.addObserver(b)
        // An observer may leave while being told.
        observable.notifyObservers { it.events += "one"; if (it === b) observable.removeObserver(b) }
        observable.notifyObservers { it.events += "two" }
        assertEquals(listOf("one", "two"), a.events)
        assertEquals(listOf("one"), b.events)
        // Only a remains once b has removed itself.
        assertEquals(1, observable.getObservers().size)

        // createDefault holds plain IObserver instances.
        val default = IObservableObject.createDefault()
        val observer = object : IObserver {}
        default.addObserver(observer)
        assertSame(observer, default.getObservers().single())
    }

    @Test
    fun viewMvcListenersAndHelpers() {
        val app = RuntimeEnvironment.getApplication()
        // The second argument is the initial server URL, which the accept click reports.
        val viewMvc = ConfigurationDialogViewMvc(LayoutInflater.from(app), "http://127.0.0.1:8090")
        val heard = mutableListOf<String>()
        fun listener(name: String) = object : ConfigurationDialogViewMvc.Listener {
            override fun onAcceptButtonClicked(serverUrl: String) { heard += "$name $serverUrl" }
            override fun onCloseButtonClicked() { heard += "$name close" }
            override fun onAppTypeSelected(appType: AppType) {}
        }
        val first = listener("first")
        viewMvc.registerListener(first)
        viewMvc.registerListener(listener("second"))
        // The include button fires onAcceptButtonClicked on both listeners.
        viewMvc.findViewById<View>(R.id.include_btn).performClick()
        viewMvc.unregisterListener(first)
        viewMvc.findViewById<View>(R.id.close_btn).performClick()

        // Listener order is not asserted, only that both heard the accept.
        assertEquals(setOf("first http://127.0.0.1:8090", "second http://127.0.0.1:8090"), heard.take(2).toSet())
        // first was unregistered before the close click, so only second hears it.
        assertEquals(listOf("second close"), heard.drop(2))
        assertSame(app, viewMvc.getContext().applicationContext)
        // false maps to GONE, not INVISIBLE.
        assertEquals(View.GONE, viewMvc.getVisibleOrGone(false))
        assertEquals(View.VISIBLE, viewMvc.getVisibleOrGone(true))
    }
}
