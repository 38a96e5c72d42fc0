/*
 * String helpers for MQTT address schemes, parsing "H:M" times, hex decoding, MD5 hex digests and
 * turning escaped whitespace back into real characters.
 */
package info.velnonor.utils.extensions

import java.security.MessageDigest

val String.Companion.empty: String
    get() = ""

fun String.isSecureMqttAddress() = startsWith("mqtts://") || startsWith("wss://")

fun String.isWebSocketMqttAddress() = startsWith("ws://") || startsWith("wss://")

fun String.parseMqttAddress() = split("://").last()

fun String.parseTimeString(): Pair<Int, Int> {
    val splited = this.split(":")
    // "08:30" becomes 8 to 30. Input with no colon throws IndexOutOfBoundsException, and
    // non-digits throw NumberFormatException.
    return splited[0].toInt() to splited[1].toInt()
}

fun String.toHex(): ByteArray {
    var msg = this
    // Odd lengths are padded on the left. For example, "abc" becomes "0abc", which decodes to
    // bytes 0x0a and 0xbc.
    if (msg.length % 2 != 0) {
        msg = "0$msg"
    }

    val bytes = ByteArray(msg.length / 2)
    for (i in bytes.indices) {
        val index = i * 2
        val hexPair = msg.substring(index, index + 2)
        bytes[i] = hexPair.toInt(16).toByte()
    }

    return bytes
}

/**
 * Builds a lowercase hex MD5 digest, two characters per byte, and returns null if hashing throws.
 */
fun String.toMD5(): String? {
    return try {
        MessageDigest.getInstance("MD5")
            .digest(toByteArray())
            .joinToString(
                separator = String.empty,
                transform = { "%02x".format(it) },
            )
    } catch (e: Exception) {
        null
    }
}

fun String.unescapeWhiteSpaces(): String {
    // Turns two-character sequences such as backslash followed by n into the real control
    // characters.
    return replace("\\n", "\n")
        .replace("\\r", "\r")
        .replace("\\t", "\t")

}
