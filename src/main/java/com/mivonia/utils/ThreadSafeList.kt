/*
 * Wraps a private mutable list so that most operations run while holding a coroutine Mutex that
 * the caller supplies. Because the Mutex comes from outside, objects built on the same Mutex are
 * serialized against each other too, not only calls on one list. Each method suspends until the
 * lock is free, delegates to the matching standard list operation and releases the lock when that
 * returns.
 */
package com.mivonia.utils

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ThreadSafeList<E>(private val lockMutex: Mutex,) {

    private val list = mutableListOf<E>()

    suspend fun add(element: E): Boolean = lockMutex.withLock {
        list.add(element)
    }

    suspend fun add(index: Int, element: E) = lockMutex.withLock {
        list.add(index, element)
    }

    suspend fun addAll(elements: Collection<E>): Boolean = lockMutex.withLock {
        list.addAll(elements)
    }

    suspend fun addAll(index: Int, elements: Collection<E>): Boolean = lockMutex.withLock {
        list.addAll(index, elements)
    }

    /**
     * The check and the insert happen within one hold of the lock, so two coroutines adding the
     * same element at once store it only once: the second sees that contains is true and gets
     * false back.
     */
    suspend fun addIfNotContains(element: E): Boolean = lockMutex.withLock {
        if (!list.contains(element)) {
            list.add(element)
        } else {
            false
        }
    }

    suspend fun clear() = lockMutex.withLock { list.clear() }

    suspend fun contains(element: E): Boolean = lockMutex.withLock {
        list.contains(element)
    }

    suspend fun containsAll(elements: Collection<E>): Boolean = lockMutex.withLock {
        list.containsAll(elements)
    }

    suspend fun filter(predicate: (E) -> Boolean) = lockMutex.withLock {
        list.filter(predicate)
    }

    suspend fun <R> filterIsInstance(c: Class<R>): List<R> = lockMutex.withLock {
        list.filterIsInstance(c)
    }

    suspend fun find(predicate: (E) -> Boolean): E? = lockMutex.withLock {
        list.find(predicate)
    }

    /**
     * The action runs while the lock is held, and a kotlinx Mutex is not reentrant. An action that
     * calls another method of this list, or anything else that locks the same Mutex, therefore
     * suspends forever.
     */
    suspend fun forEach(action: suspend (E) -> Unit) = lockMutex.withLock {
        list.forEach { action(it) }
    }

    suspend fun get(index: Int): E = lockMutex.withLock {
        list[index]
    }

    suspend fun indexOf(element: E): Int = lockMutex.withLock {
        list.indexOf(element)
    }

    suspend fun isEmpty(): Boolean = lockMutex.withLock {
        list.isEmpty()
    }

    suspend fun isNotEmpty(): Boolean = lockMutex.withLock {
        list.isNotEmpty()
    }

    suspend fun iterator(): Iterator<E> = lockMutex.withLock {
        list.iterator()
    }

    suspend fun lastIndexOf(element: E): Int = lockMutex.withLock {
        list.lastIndexOf(element)
    }

    suspend fun listIterator(): ListIterator<E> = lockMutex.withLock {
        list.listIterator()
    }

    suspend fun listIterator(index: Int): ListIterator<E> = lockMutex.withLock {
        list.listIterator(index)
    }

    suspend fun<R> map(transform: (E) -> R) = lockMutex.withLock {
        list.map(transform)
    }

    suspend fun remove(element: E): Boolean = lockMutex.withLock {
        list.remove(element)
    }

    suspend fun removeAll(elements: Collection<E>): Boolean = lockMutex.withLock {
        list.removeAll(elements)
    }

    suspend fun removeAt(index: Int): E = lockMutex.withLock {
        list.removeAt(index)
    }

    suspend fun retainAll(elements: Collection<E>): Boolean = lockMutex.withLock {
        list.retainAll(elements)
    }

    suspend fun set(index: Int, element: E): E = lockMutex.withLock {
        list.set(index, element)
    }

    suspend fun size(): Int = lockMutex.withLock {
        list.size
    }

    /**
     * Elements whose selector returns null sort before all others, so selector values 3, null, 1
     * end up ordered null, 1, 3. Elements with equal keys keep their previous relative order.
     */
    suspend fun <R : Comparable<R>> sortBy(selector: (E) -> R?) = lockMutex.withLock {
        if (list.size > 1) list.sortBy(selector)
    }
    suspend fun subList(fromIndex: Int, toIndex: Int): List<E> = lockMutex.withLock {
        list.subList(fromIndex, toIndex)
    }

    suspend fun toList(): List<E> = lockMutex.withLock { list.toList() }
}
