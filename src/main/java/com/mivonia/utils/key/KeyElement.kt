/*
 * Holds one key sequence to watch for, along with its match progress and the two timers that
 * KeyManager drives. The delay timer drops progress when the next character is slow. The accept
 * timer fires the callback once the whole sequence has been typed and no other key follows.
 */
package com.mivonia.utils.key

import java.util.Timer
import java.util.TimerTask

data class KeyElement(
    val key: String?,
    val delayTimeout: Long?,
    val acceptTimeout: Long?,
    val caseSensitive: Boolean?,
    val callback: KeyCallback?
) {
    var hitIndex = 0
    var delayTimer: Timer = Timer()
    var acceptTimer: Timer = Timer()

    data class Builder(
        var key: String? = null,
        var delayTimeout: Long = 3000L,
        var acceptTimeout: Long = 200L,
        var caseSensitive: Boolean = false,
        var callback: KeyCallback? = null
    ) {

        fun key(key: String) = apply { this.key = key }
        fun delayTimeout(delayTimeout: Long) = apply { this.delayTimeout = delayTimeout }
        fun acceptTimeout(acceptTimeout: Long) = apply { this.acceptTimeout = acceptTimeout }
        fun caseSensitive(caseSensitive: Boolean) = apply { this.caseSensitive = caseSensitive }
        fun callback(callback: KeyCallback) = apply { this.callback = callback }
        fun build() = KeyElement(key, delayTimeout, acceptTimeout, caseSensitive, callback)
    }

    fun setAcceptTimerTask() {
        // A cancelled java.util.Timer cannot schedule again, so each arming creates a fresh Timer.
        acceptTimer = Timer()
        acceptTimer.schedule(object : TimerTask() {
            override fun run() {
                hitIndex = 0
                // This runs on the Timer's own thread, and callback must be set because build()
                // does not require it.
                callback!!.onKeyAccepted()
            }
        }, acceptTimeout!!)
    }

    fun setDelayTimerTask() {
        delayTimer = Timer()
        delayTimer.schedule(object : TimerTask() {
            override fun run() {
                hitIndex = 0
            }
        }, delayTimeout!!)
    }

    fun cancelTimers() {
        delayTimer.cancel()
        acceptTimer.cancel()
    }

}
