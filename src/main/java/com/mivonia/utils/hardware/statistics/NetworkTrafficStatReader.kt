/*
 * Reports how many bytes this app and the whole device received and sent since the previous read,
 * using Android's cumulative TrafficStats counters. Each getter reads a running total, subtracts
 * the total its own last call stored, and stores the new one. The four baselines are independent
 * and shared process-wide. When app counters are unsupported, the app getters return null and a
 * warning is logged once.
 */
package com.mivonia.utils.hardware.statistics

import android.net.TrafficStats
import android.os.Process
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class NetworkTrafficStatReader {
    companion object {
        /**
         * A stored null means "not read yet", so the next call returns 0 rather than the whole
         * running total.
         */
        private var lastReadAppRx: Long? = null
        private var lastReadAppTx: Long? = null
        private var lastReadSystemRx: Long? = null
        private var lastReadSystemTx: Long? = null
        private val appTrafficUnsupportedWarningLogged = AtomicBoolean(false)

        // Logs the warning only once per process
        private fun isAppTrafficUnsupported(total: Long): Boolean {
            if (total != TrafficStats.UNSUPPORTED.toLong()) return false
            if (appTrafficUnsupportedWarningLogged.compareAndSet(false, true)) {
                Timber.w(
                    "App network traffic statistics are unavailable on this device; " +
                    "NET_APP_RX and NET_APP_TX samples will be skipped."
                )
            }
            return true
        }

        // Each getter returns the bytes counted since its previous call (0 on the first call)
        @JvmStatic
        public fun getAppRx(): Long? {
            val total = TrafficStats.getUidRxBytes(Process.myUid())
            // This returns before lastReadAppRx is updated, so an unsupported reading keeps the
            // earlier baseline.
            if (isAppTrafficUnsupported(total)) return null
            // Example: the first call sees 5000, returns 0 and stores 5000; the next call sees
            // 5600 and returns 600.
            val diff = lastReadAppRx?.let { total - it } ?: 0L
            lastReadAppRx = total
            return diff
        }

        @JvmStatic
        public fun getAppTx(): Long? {
            val total = TrafficStats.getUidTxBytes(Process.myUid())
            if (isAppTrafficUnsupported(total)) return null
            val diff = lastReadAppTx?.let { total - it } ?: 0L
            lastReadAppTx = total
            return diff
        }

        @JvmStatic
        public fun getSystemRx(): Long {
            val total = TrafficStats.getTotalRxBytes()
            val diff = lastReadSystemRx?.let { total - it } ?: 0L
            lastReadSystemRx = total
            return diff
        }

        @JvmStatic
        public fun getSystemTx(): Long {
            val total = TrafficStats.getTotalTxBytes()
            val diff = lastReadSystemTx?.let { total - it } ?: 0L
            lastReadSystemTx = total
            return diff
        }

    }
}
