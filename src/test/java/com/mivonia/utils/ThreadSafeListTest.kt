/*
 * ThreadSafeList: concurrent adds through one Mutex, the list operations it hands on,
 * sortBy's null-first order, and a snapshot that later changes do not touch.
 */
package com.mivonia.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThreadSafeListTest {

    @Test
    fun concurrentAddsKeepEveryElementOnce() = runBlocking {
        // Twenty values each added twenty times at once, so a duplicate in list would show two
        // adds passing the contains check together; plain gets 400 distinct values.
        val list = ThreadSafeList<Int>(Mutex())
        val plain = ThreadSafeList<Int>(Mutex())
        (0 until 400).map { i ->
            launch(Dispatchers.Default) {
                list.addIfNotContains(i % 20)
                plain.add(i)
            }
        }.joinAll()
        // Sorted first, since the coroutines run on Dispatchers.Default and finish in no fixed
        // order.
        assertEquals((0 until 20).toList(), list.toList().sorted())
        assertEquals(400, plain.size())
        assertEquals((0 until 400).toList(), plain.toList().sorted())
    }

    @Test
    fun listOperationsAndSnapshot() = runBlocking {
        val list = ThreadSafeList<Any?>(Mutex())
        assertTrue(list.isEmpty())
        list.addAll(listOf(3, "b", null, 1))
        // Inserts at index 1, moving "b", null and 1 one place on.
        list.add(1, "a")
        assertEquals(listOf(3, "a", "b", null, 1), list.toList())
        assertEquals(listOf("a", "b"), list.filterIsInstance(String::class.java))
        assertEquals(1, list.find { it is Int && it < 2 })
        assertEquals(3, list.indexOf(null))

        val snapshot = list.toList()
        assertTrue(list.remove("a"))
        assertFalse(list.addIfNotContains(3))
        // Non-Int elements give null keys and come first in their old order, "b" then null; the
        // Ints follow in ascending order.
        list.sortBy { it as? Int }
        assertEquals(listOf("b", null, 1, 3), list.toList())
        assertEquals(listOf(3, "a", "b", null, 1), snapshot)
        assertEquals(listOf(2, 4), list.map { (it as? Int)?.inc() }.filterNotNull())
        // clear waits for a forEach that holds the lock.
        val seen = mutableListOf<Any?>()
        // runBlocking runs one coroutine at a time on this thread: the yield below starts forEach,
        // whose own yield hands back after the first element, so clear is called with the walk
        // part way through.
        launch { list.forEach { seen += it; yield() } }
        yield()
        list.clear()
        assertEquals(listOf("b", null, 1, 3), seen)
        assertEquals(0, list.size())
    }
}
