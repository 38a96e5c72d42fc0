/*
 * Routes every key press to all registered KeyElements and moves each one's match along its key
 * string. A match advances hitIndex and arms the delay timer, a match on the final character arms
 * the accept timer, and a mismatch resets progress.
 */
package com.mivonia.utils.key

import android.view.KeyEvent
import java.util.concurrent.CopyOnWriteArrayList

class KeyManager {

    companion object {

        private val keyElementList: CopyOnWriteArrayList<KeyElement> = CopyOnWriteArrayList()

        @JvmStatic
        fun addListener(element: KeyElement) {
            // KeyElement is a data class, so this check compares constructor values rather than
            // identity.
            if (!keyElementList.contains(element)) {
                keyElementList.add(element)
            }
        }

        @JvmStatic
        fun removeListener(element: KeyElement) {
            element.cancelTimers()
            keyElementList.remove(element)
        }

        @JvmStatic
        fun clearListeners() {
            keyElementList.forEach { it.cancelTimers() }
            keyElementList.clear()
        }

        fun onNewKeyHit(keyEvent: KeyEvent) {
            for (keyElement in keyElementList) {
                keyElement.key?.let {
                    if (it.isNotEmpty()) {
                        // Any new key cancels a pending acceptance, so the callback fires only
                        // when no key follows within acceptTimeout.
                        keyElement.acceptTimer.cancel()

                        // Example with key "ab": 'a' moves hitIndex to 1, then 'b' arms
                        // acceptance. A mismatch resets to 0 without testing the pressed key as a
                        // new start.
                        if(it[keyElement.hitIndex].equals(keyEvent.unicodeChar.toChar(), !keyElement.caseSensitive!!)) {
                            keyElement.delayTimer.cancel()
                            if(it.length-1 == keyElement.hitIndex) {
                                keyElement.setAcceptTimerTask()
                            } else {
                                keyElement.hitIndex++
                                keyElement.setDelayTimerTask()
                            }
                        } else {
                            keyElement.delayTimer.cancel()
                            keyElement.hitIndex = 0
                        }
                    }
                }
            }
        }
    }
}
