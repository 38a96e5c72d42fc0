/*
 * Called when a KeyElement's whole key sequence has been typed.
 */
package com.mivonia.utils.key

interface KeyCallback {
    fun onKeyAccepted()
}
