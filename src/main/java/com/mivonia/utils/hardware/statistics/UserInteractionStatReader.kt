/*
 * Keeps a process-wide count of user interactions that callers raise or set, and each read hands
 * back the count and starts again from zero.
 */
package com.mivonia.utils.hardware.statistics

class UserInteractionStatReader {


    companion object {
        private var userInteractionCount = 0
        // Reading the count resets it
        @JvmStatic
        fun getUserInteractionCount(): Int {
            val count = userInteractionCount
            userInteractionCount = 0
            return count
        }
        @JvmStatic
        fun increaseUserInteractionCount(){
            // This passes through the resetting getter and writes back the old value plus one, so
            // the net effect is an increment.
            setUserInteractionCount(getUserInteractionCount() + 1)
        }
        @JvmStatic
        fun setUserInteractionCount(count: Int) {
            userInteractionCount = count
        }
    }

}
