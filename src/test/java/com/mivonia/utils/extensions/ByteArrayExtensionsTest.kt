/*
 * ByteArray.toHexString: two uppercase digits a byte, negative bytes as their unsigned
 * value, joined by the separator.
 */
package com.mivonia.utils.extensions

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ByteArrayExtensionsTest {

    @Test
    fun bytesPrintAsHexPairs() {
        val bytes = byteArrayOf(0, 10, 0x7f, -128, -1)
        assertEquals("00 0A 7F 80 FF", bytes.toHexString())
        assertEquals("000A7F80FF", bytes.toHexString(""))
        assertEquals("", byteArrayOf().toHexString())
    }
}
