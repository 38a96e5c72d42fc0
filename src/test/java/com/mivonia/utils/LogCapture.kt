/*
 * Collects what the code logs through Timber while a block runs, as "W: message" lines (the
 * priority's letter, then the message).
 */
package com.mivonia.utils

import java.util.Collections
import timber.log.Timber

fun captureLogs(block: () -> Unit): List<String> {
    val lines = Collections.synchronizedList(mutableListOf<String>())
    val tree = object : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            lines += "${"VDIWEA"[priority - 2]}: $message"
        }
    }
    Timber.plant(tree)
    try {
        block()
    } finally {
        Timber.uproot(tree)
    }
    return lines.toList()
}
