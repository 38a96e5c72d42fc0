/*
 * Checks the Scheduler on a dispatcher that runs on one thread and shortens every delay a
 * hundredfold, so the one-second polling tick takes 10 ms while task times stay in real
 * milliseconds. Tasks count their runs; registry state is read under the scheduler's lock.
 */
package com.mivonia.utils.schedule

import com.mivonia.utils.schedule.scheduler.ScheduledTaskFactory
import com.mivonia.utils.schedule.scheduler.Scheduler
import com.mivonia.utils.schedule.scheduler.Scheduler.TaskConstraints
import com.mivonia.utils.schedule.scheduler.Scheduler.UniqueTaskPolicy
import com.mivonia.utils.schedule.scheduler.task.DelayedSchedulerTask
import com.mivonia.utils.schedule.scheduler.task.PeriodicSchedulerTask
import com.mivonia.utils.schedule.scheduler.task.SchedulerTask
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Run counts and registry contents are polled from the test thread while the scheduler works on
 * the dispatcher's thread.
 */
@RunWith(RobolectricTestRunner::class)
class SchedulerTest {

    /**
     * Implementing Delay sends every coroutine delay on this dispatcher to
     * scheduleResumeAfterDelay instead of the default timer.
     */
    @OptIn(InternalCoroutinesApi::class)
    private class FastClockDispatcher : CoroutineDispatcher(), Delay {
        /**
         * With one thread, dispatched blocks and delayed resumes never run at the same time.
         */
        val executor = Executors.newSingleThreadScheduledExecutor()

        override fun dispatch(context: CoroutineContext, block: Runnable) = executor.execute(block)

        override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
            // Dividing by 100 turns 1000 ms into 10 ms, and any delay under 100 ms into 0.
            val resume = executor.schedule({ continuation.resume(Unit) }, timeMillis / 100, TimeUnit.MILLISECONDS)
            // A cancelled coroutine drops its pending resume. cancel(false) does not interrupt a
            // resume that is already running.
            continuation.invokeOnCancellation { resume.cancel(false) }
        }
    }

    /**
     * The factory builds tasks by reflection through a no-argument constructor, so task classes
     * need one.
     */
    class OnceTask : DelayedSchedulerTask() {
        val runs = AtomicInteger()
        /**
         * Volatile because the value is written on the dispatcher thread and read on the test
         * thread.
         */
        @Volatile var ranAt = 0L
        /**
         * A var, so the callback passed to addTask can set constraints before the task is
         * scheduled.
         */
        override var taskConstraints = emptyList<TaskConstraints>()
        override suspend fun run() {
            ranAt = System.currentTimeMillis()
            runs.incrementAndGet()
        }
    }

    class RepeatedTask : PeriodicSchedulerTask() {
        val runs = AtomicInteger()
        override var taskConstraints = emptyList<TaskConstraints>()
        override suspend fun run() {
            runs.incrementAndGet()
        }
    }

    private val dispatcher = FastClockDispatcher()

    private val scheduler = Scheduler(object : ScheduledTaskFactory {
        // Each addTask creates a new instance of the given class, and the id tests rely on that.
        override fun <T : SchedulerTask> create(task: Class<T>): T = task.getDeclaredConstructor().newInstance()
    }, dispatcher)

    /**
     * The keys are copied under registryLock, so the scheduler cannot change the map while it is
     * read.
     */
    private fun registeredIds() = synchronized(scheduler.registryLock) { scheduler.taskList.keys.toSet() }

    /**
     * Polls every 5 ms and fails with IllegalStateException after 3 s.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 3000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Condition not met in time" }
            Thread.sleep(5)
        }
    }

    @After
    fun tearDown() {
        scheduler.stop()
        // shutdownNow also drops any resumes that are still pending, so no work carries over into
        // the next test.
        dispatcher.executor.shutdownNow()
    }

    @Test
    fun onceTaskRunsAtItsTimeAndIsDropped(): Unit = runBlocking {
        val added = System.currentTimeMillis()
        lateinit var task: OnceTask
        // The callback gets the created instance.
        scheduler.addTask(OnceTask::class.java, 150) { task = it }
        // A one-time task leaves the registry once it has run.
        awaitUntil { registeredIds().isEmpty() }
        assertEquals(1, task.runs.get())
        // Task delays are not shortened by the dispatcher, so the run comes at least 150 real
        // milliseconds after the task was added.
        assertTrue(task.ranAt >= added + 150)
    }

    @Test
    fun periodicAndCronTasksRepeat(): Unit = runBlocking {
        lateinit var periodic: RepeatedTask
        lateinit var cron: RepeatedTask
        val periodicId = scheduler.addTask(RepeatedTask::class.java, 0) { periodic = it }
        // This expression fires every second, so the next execution time falls on a whole second,
        // a multiple of 1000 ms.
        val cronId = scheduler.addCronTask(RepeatedTask::class.java, "* * * * * ? *") { cron = it }
        assertEquals(0L, cron.nextExecutionTime % 1000)
        awaitUntil { periodic.runs.get() >= 3 && cron.runs.get() >= 1 }
        // Both repeating tasks stay registered after they have run.
        assertEquals(setOf(periodicId, cronId), registeredIds())
    }

    @Test
    fun uniqueTaskIsKeptOrReplaced(): Unit = runBlocking {
        // With a delay of 60 s, the task never runs during the test.
        val first = scheduler.addUniqueTask(OnceTask::class.java, 60_000, UniqueTaskPolicy.KEEP)
        assertEquals(first, scheduler.addUniqueTask(OnceTask::class.java, 60_000, UniqueTaskPolicy.KEEP))
        // KEEP returns the existing id even through the cron variant, because the same class is
        // already registered.
        assertEquals(first, scheduler.addUniqueCronTask(OnceTask::class.java, "0 0 0 * * ? *", UniqueTaskPolicy.KEEP))
        val replaced = scheduler.addUniqueCronTask(OnceTask::class.java, "0 0 0 * * ? *", UniqueTaskPolicy.REPLACE)
        assertNotEquals(first, replaced)
        // REPLACE removes the earlier task, so only the new id is left.
        assertEquals(setOf(replaced), registeredIds())
    }

    @Test
    fun constrainedTasksWaitUntilTheirConstraintIsMet(): Unit = runBlocking {
        // The scheduler reads these public flags when it decides whether a constrained task may
        // run.
        scheduler.isDeviceInSleepMode = true
        lateinit var awake: RepeatedTask
        lateinit var online: OnceTask
        scheduler.addTask(RepeatedTask::class.java, 0) {
            awake = it
            it.taskConstraints = listOf(TaskConstraints.NOT_IN_SLEEP_MODE)
        }
        scheduler.addTask(OnceTask::class.java, 0) {
            online = it
            it.taskConstraints = listOf(TaskConstraints.HAS_SERVER_CONNECTION)
        }
        // 100 ms is about ten 10 ms polling ticks, which is enough for an unconstrained task to
        // have run.
        Thread.sleep(100)
        assertEquals(0, awake.runs.get() + online.runs.get())
        // Tasks that are waiting on a constraint stay registered.
        assertEquals(2, registeredIds().size)

        scheduler.isDeviceInSleepMode = false
        scheduler.isConnectedToServer = true
        // Once both constraints hold, a later tick runs both tasks.
        awaitUntil { awake.runs.get() > 0 && online.runs.get() > 0 }
    }

    @Test
    fun stopDropsTasksAndPolling(): Unit = runBlocking {
        lateinit var task: RepeatedTask
        lateinit var late: RepeatedTask
        scheduler.addTask(RepeatedTask::class.java, 0) { task = it }
        awaitUntil { task.runs.get() > 0 }
        // Stopping on the scheduler's only thread, so no run is half done
        withContext(dispatcher) { scheduler.stop() }
        // Once stop has returned on the scheduler's thread, this count must not change.
        val runs = task.runs.get()
        assertTrue(registeredIds().isEmpty())
        // Adding a task after stop does not restart polling, so this task never runs.
        scheduler.addTask(RepeatedTask::class.java, 0) { late = it }
        Thread.sleep(100)
        assertEquals(runs, task.runs.get())
        assertEquals(0, late.runs.get())
    }
}
