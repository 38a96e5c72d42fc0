/*
 * Lists the connection states, each marked with whether it counts as connected.
 */
package info.velnonor.utils.connectivity

enum class NetworkState(val isConnected: Boolean) {
    CONNECTED(true), DISCONNECTED(false), UNINITIALIZED(false)
}
