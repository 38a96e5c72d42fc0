/*
 * Tracks whether the device has a network connection and tells registered Listener observers when
 * that changes. activate() first reads the active network info to set a starting state, then
 * registers a default-network callback whose onAvailable and onLost calls go through
 * updateNetworkState, which notifies only when the state really changes. previousNetworkState is
 * shared by the callback, isConnected and addObserver, and stays UNINITIALIZED until activate
 * runs. inactive() unregisters the stored callback, so it must come after activate(), because
 * networkCallback is lateinit and reading it earlier throws.
 */
package info.velnonor.utils.connectivity

import android.Manifest
import android.content.Context
import android.content.Context.CONNECTIVITY_SERVICE
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import info.velnonor.utils.observable.IObservable
import info.velnonor.utils.observable.IObservableObject

class ConnectivityMonitor(val context: Context) : IObservable<ConnectivityMonitor.Listener> {

    /**
     * Created lazily on first use, which is either the first addObserver call or the first
     * notification.
     */
    private val observable: IObservableObject<Listener> by lazy {
        IObservableObject.create()
    }

    interface Listener {
        fun onNetworkConnection()

        fun onNetworkLost()
    }

    private val connectivityManager = context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Holds the callback most recently built by getConnectivityManagerCallback. Each build
     * replaces it, so inactive unregisters only the latest one.
     */
    private lateinit var networkCallback: ConnectivityManager.NetworkCallback

    /**
     * UNINITIALIZED means activate has not run yet, and isConnected reports false for it.
     */
    @Volatile
    private var previousNetworkState: NetworkState = NetworkState.UNINITIALIZED

    private fun getConnectivityManagerCallback(
    ): ConnectivityManager.NetworkCallback {
        // A new callback object is built and stored on every call, so that inactive can later find
        // it.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                updateNetworkState(NetworkState.CONNECTED)
            }

            override fun onLost(network: Network) {
                updateNetworkState(NetworkState.DISCONNECTED)
            }

        }

        return networkCallback
    }

    private fun hasAccessNetworkStatePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_NETWORK_STATE,
        ) == PackageManager.PERMISSION_GRANTED
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun lollipopNetworkAvailableRequest() {
        val builder = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)

        // Without ACCESS_NETWORK_STATE the callback is not registered, and no state changes arrive
        // from this path.
        if (hasAccessNetworkStatePermission()) {
            connectivityManager.registerNetworkCallback(builder.build(), getConnectivityManagerCallback())
        }
    }

    private fun notifyConnectivityListeners(
        networkState: NetworkState,
    ) {
        when (networkState) {
            NetworkState.CONNECTED -> observable.notifyObservers(Listener::onNetworkConnection)
            NetworkState.DISCONNECTED -> observable.notifyObservers(Listener::onNetworkLost)
            // updateNetworkState never receives UNINITIALIZED from the shown callers, and
            // addObserver skips that state, so these paths do not reach this branch.
            NetworkState.UNINITIALIZED -> throw IllegalStateException("Should not get in this state!")
        }
    }

    private fun notifyNetworkStatus() {
        // activeNetworkInfo is null when there is no default network, and that case counts as
        // DISCONNECTED.
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo != null && networkInfo.isConnected) {
            updateNetworkState(NetworkState.CONNECTED)
        } else {
            updateNetworkState(NetworkState.DISCONNECTED)
        }
    }

    @Synchronized
    private fun updateNetworkState(newState: NetworkState) {
        // This drops repeated states. For example, if the state is seeded as CONNECTED and then
        // onAvailable fires, the second CONNECTED produces no notification.
        if (previousNetworkState == newState) {
            return
        }

        previousNetworkState = newState
        //when this function is called, go ahead and notify the listeners of the change
        notifyConnectivityListeners(newState)
    }

    fun activate() {
        // The state is seeded before the callback is registered, so listeners get a known state
        // right away. A matching first onAvailable is then dropped as a repeat.
        notifyNetworkStatus()
        connectivityManager.registerDefaultNetworkCallback(getConnectivityManagerCallback())
    }

    fun inactive() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    fun isConnected(): Boolean {
        // This is false both before activate runs and after the connection is lost.
        return previousNetworkState.isConnected
    }

    override fun addObserver(observer: ConnectivityMonitor.Listener) {
        observable.addObserver(observer)

        // Only notify the new observer if the monitor has been activated and has a known state;
        // otherwise it receives the state once activate() is called.
        if (previousNetworkState != NetworkState.UNINITIALIZED) {
            // Replays the last known state to the new observer only, so a late observer does not
            // wait for the next change.
            if (previousNetworkState.isConnected) observer.onNetworkConnection() else observer.onNetworkLost()
        } else {
            Log.d("ConnectivityMonitor", "addObserver: skipping initial notify — monitor not yet activated; observer will receive state from activate()")
        }
    }

    override fun removeObserver(observer: ConnectivityMonitor.Listener) {
        observable.removeObserver(observer)
    }
}
