/*
 * Formats each byte as two uppercase hex digits, joined by the separator.
 */
package com.mivonia.utils.extensions

fun ByteArray.toHexString(separator: String = " "): String {
    return joinToString(separator) { String.format("%02X", it) }
}
