/*
 * KeyManager: a typed key sequence calls its element's callback once no key follows;
 * a wrong key, a slow key, another key after the sequence or the wrong case (when case counts)
 * does not.
 */
package com.mivonia.utils.key

import android.view.KeyEvent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * KeyManager keeps its listeners between tests, so tearDown clears them.
 */
@RunWith(RobolectricTestRunner::class)
class KeyManagerTest {

    /**
     * The latch counts down once when the element is accepted. acceptTimeout is fixed at 300 ms
     * and delayTimeout defaults to 3 s.
     */
    private fun listen(key: String, caseSensitive: Boolean = false, delayTimeout: Long = 3_000): CountDownLatch {
        val accepted = CountDownLatch(1)
        KeyManager.addListener(KeyElement.Builder().key(key).caseSensitive(caseSensitive).delayTimeout(delayTimeout)
            .acceptTimeout(300).callback(object : KeyCallback {
                override fun onKeyAccepted() = accepted.countDown()
            }).build())
        return accepted
    }

    private fun type(text: String) = text.forEach {
        // Each character maps to KEYCODE_ plus its uppercase form, for example '7' to KEYCODE_7,
        // and uppercase letters carry META_SHIFT_ON.
        val code = KeyEvent.keyCodeFromString("KEYCODE_" + it.uppercaseChar())
        KeyManager.onNewKeyHit(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, if (it.isUpperCase()) KeyEvent.META_SHIFT_ON else 0))
    }

    @After
    fun tearDown() {
        KeyManager.clearListeners()
    }

    @Test
    fun typedSequenceCallsItsCallback() {
        val accepted = listen("code7")
        // The leading x does not prevent a match, because the sequence is found at the end of the
        // typed keys.
        type("xcode7")
        assertTrue(accepted.await(2, TimeUnit.SECONDS))
    }

    @Test
    fun wrongSlowOrFollowedKeysAreNotAccepted() {
        val wrong = listen("abc")
        val followed = listen("ab")
        // The x breaks "abc". For "ab", the x typed after it arrives within the 300 ms accept
        // window, so "ab" is not accepted.
        type("abxc")
        val slow = listen("xy", delayTimeout = 100)
        type("x")
        // 400 ms between x and y is longer than the 100 ms delayTimeout.
        Thread.sleep(400)
        type("y")
        // 600 ms is longer than the 300 ms accept window, so any acceptance would already have
        // happened.
        Thread.sleep(600)
        // A count still at 1 means that latch never counted down.
        assertEquals(listOf(1L, 1L, 1L), listOf(wrong, followed, slow).map { it.count })
    }

    @Test
    fun caseCountsOnlyWhenAsked() {
        val exact = listen("Ab", caseSensitive = true)
        val any = listen("AB")
        // "aB" matches "AB" when case is ignored, but not the case-sensitive "Ab".
        type("aB")
        assertTrue(any.await(2, TimeUnit.SECONDS))
        assertEquals(1L, exact.count)
        type("Ab")
        assertTrue(exact.await(2, TimeUnit.SECONDS))
    }
}
