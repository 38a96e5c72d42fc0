/*
 * General helpers: safe access to regex groups, listing this device's IPv4 addresses, and removing
 * matching items from a list while iterating over it.
 */
package info.velnonor.utils.extensions

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.regex.Matcher

/**
 * Returns null for a null index or for a group index out of range, instead of throwing.
 */
fun Matcher.getByGroupIndexOrNull(index: Int?): String? {
    if (index == null) {
        return null
    }

    return try {
        group(index)
    } catch (e: IndexOutOfBoundsException) {
        null
    }
}


fun getLocalIpAddresses(): List<String> {
    return runCatching {
        mutableListOf<String>().also { list ->
            NetworkInterface.getNetworkInterfaces()?.run {
                for (networkInterface in this) {
                    for (inetAddress in networkInterface.inetAddresses) {
                        // Keeps only IPv4 addresses that are not loopback, so IPv6 and 127.x
                        // addresses are skipped.
                        if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                            list.add(inetAddress.hostAddress)
                        }
                    }
                }
            }
        }
    }.getOrDefault(emptyList())
}

/**
 * Removes items through the iterator, which avoids concurrent-modification errors. Returns true if
 * at least one item was removed.
 */
inline fun <E> MutableList<E>.removeAllIf(predicate: (E) -> Boolean): Boolean {
    var hasElementBeenRemoved = false

    with(iterator()) {
        while (hasNext()) {
            if (predicate(next())) {
                remove()
                hasElementBeenRemoved = true
            }
        }
    }

    return hasElementBeenRemoved
}
