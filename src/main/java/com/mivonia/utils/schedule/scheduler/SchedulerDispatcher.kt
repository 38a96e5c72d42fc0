/*
 * Runs coroutines on a shared thread pool that keeps three threads alive and adds more whenever
 * all threads are busy. Every dispatch goes straight to a coroutine dispatcher that wraps the
 * pool. The Dispatchers.Scheduler extension returns this same object.
 */
package com.mivonia.utils.schedule.scheduler

import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

object SchedulerDispatcher: CoroutineDispatcher() {

    private val threadFactory = object : ThreadFactory {

        private val threadCount = AtomicInteger(0)

        // Each read increments the counter, so threads are named with a suffix of 1, 2, 3 and so
        // on in creation order.
        private val nextThreadName: String get() = "SchedulerDispatcher-worker-${threadCount.incrementAndGet()}"

        override fun newThread(runnable: Runnable): Thread = Thread(runnable, nextThreadName)
    }

    /**
     * SynchronousQueue stores no tasks, so each block goes to an idle thread or a new one starts;
     * threads beyond the three core ones end after 60 seconds idle.
     */
    private val threadPool = ThreadPoolExecutor(3, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue(), threadFactory)

    private val dispatcher = threadPool.asCoroutineDispatcher()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        dispatcher.dispatch(context, block)
    }

    val Dispatchers.Scheduler get() = SchedulerDispatcher
}
