/*
 * Keeps a registry of tasks keyed by random UUID strings and runs them from a polling loop that
 * starts when the object is built. The add methods build a task through the factory, let the
 * caller configure it, set its cron expression or time, then register it under registryLock,
 * optionally allowing only one task per class. Every second the loop snapshots the registry and
 * launches one check per entry; a check runs a due, unconstrained task and then calls updateTask
 * to reschedule it or drop it. All access to taskList and runningTaskIds goes through
 * registryLock, and entries are compared by identity so that work on a removed or replaced task is
 * skipped.
 */
package com.mivonia.utils.schedule.scheduler

import com.mivonia.utils.schedule.scheduler.task.DelayedSchedulerTask
import com.mivonia.utils.schedule.scheduler.task.PeriodicSchedulerTask
import com.mivonia.utils.schedule.scheduler.task.SchedulerTask
import com.mivonia.utils.schedule.scheduler.task.TaskState

import info.velnonor.log.Label

import java.util.UUID

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

class Scheduler(
    internal val scheduledTaskFactory: ScheduledTaskFactory,
    dispatcher: CoroutineDispatcher = with(SchedulerDispatcher) { Dispatchers.Scheduler }
) : CoroutineScope {

    // SupervisorJob keeps one failed child, such as a task check or a refresh, from cancelling the
    // polling loop and its siblings; the handler logs uncaught failures only when a Timber tree is
    // planted.
    override val coroutineContext: CoroutineContext =
        dispatcher + SupervisorJob() + CoroutineExceptionHandler { _, throwable ->
            if (Timber.treeCount > 0) {
                Timber.e(throwable, "Scheduler coroutine failed")
            }
        }

    // Written by callers and read from coroutines on the dispatcher, hence volatile; while true,
    // tasks listing NOT_IN_SLEEP_MODE count as constrained.
    @Volatile
    var isDeviceInSleepMode: Boolean = false

    // While false, tasks listing HAS_SERVER_CONNECTION are constrained and are passed to
    // updateTask instead of being run.
    @Volatile
    var isConnectedToServer: Boolean = false

    // Guards taskList and runningTaskIds; every add, remove, refresh and execute path takes it
    // before touching either collection.
    internal val registryLock = Any()
    // Task id to task; a plain mutable map, so each read or write must happen under registryLock.
    internal val taskList = mutableMapOf<String, SchedulerTask>()
    // Ids whose execute() is in progress, so a later tick cannot launch the same task again while
    // a slow run is still going.
    internal val runningTaskIds = mutableSetOf<String>()

    // Polling begins on construction, so a task added right afterwards is checked on the next
    // one-second tick.
    init {
        start()
    }

    suspend fun <T : SchedulerTask> addCronTask(
        task: Class<T>,
        cronExpression: String,
        taskParameters: (suspend (T) -> Unit)? = null
    ): String = addCronTask(task, cronExpression, taskParameters, policy = null)

    suspend fun <T : SchedulerTask> addTask(
        task: Class<T>,
        taskTime: Long,
        taskParameters: (suspend (T) -> Unit)? = null
    ): String = addTask(task, taskTime, taskParameters, policy = null)

    suspend fun <T : SchedulerTask> addUniqueCronTask(
        task: Class<T>,
        cronExpression: String,
        policy: UniqueTaskPolicy,
        taskParameters: (suspend (T) -> Unit)? = null
    ): String = addCronTask(task, cronExpression, taskParameters, policy)

    // The snapshot keeps the lock from being held across the whole walk; each entry is re-checked
    // by identity under the lock before updateTask, which may remove it.
    fun refreshTaskTimers(): Job {
        return launch {
            snapshotTasks().forEach { (id, task) ->
                synchronized(registryLock) {
                    // Skip tasks that were removed or replaced since the snapshot was taken
                    if (taskList[id] === task) {
                        updateTask(id, task)
                    }
                }
            }
        }
    }

    suspend fun <T : SchedulerTask> addUniqueTask(
        task: Class<T>,
        taskTime: Long,
        policy: UniqueTaskPolicy,
        taskParameters: (suspend (T) -> Unit)? = null
    ): String = addTask(task, taskTime, taskParameters, policy)

    // An unknown id ends the coroutine without doing anything.
    fun refreshTaskTimerById(taskId: String): Job {
        return launch {
            synchronized(registryLock) {
                val task = taskList[taskId] ?: return@launch
                updateTask(taskId, task)
            }
        }
    }

    // Only the registry entry is dropped; a run already in progress finishes, and its finally
    // block then skips updateTask because the identity check fails.
    fun removeTaskById(taskId: String) {
        if (Timber.treeCount > 0) {
            Timber.tag(Label.SCHEDULER.toString()).d("Removing task with id: $taskId")
        }
        synchronized(registryLock) {
            taskList.remove(taskId)
        }
    }

    // Clearing first means any check still running finds no entry; cancelChildren also cancels the
    // polling loop, and start is only called from init.
    fun stop() {
        synchronized(registryLock) {
            taskList.clear()
        }
        coroutineContext.cancelChildren()
    }

    private fun start(): Job {
        return launch {
            if (Timber.treeCount > 0) {
                Timber.tag(Label.SCHEDULER.toString()).d("Starting scheduler")
            }
            // Poll the registered tasks once per delay period
            while (isActive) {
                // Waiting 1000 ms per tick means a task runs up to about one tick after its
                // nextExecutionTime.
                delay(TASK_EXECUTION_DELAY)

                snapshotTasks()
                    .forEach(::executeTaskIfNeeded)
            }
        }
    }

    // Runs in the scheduler's own context, so the factory call and the configuration callback
    // execute on its dispatcher.
    private suspend fun <T : SchedulerTask> addCronTask(
        task: Class<T>,
        cronExpression: String,
        taskParameters: (suspend (T) -> Unit)?,
        policy: UniqueTaskPolicy?
    ): String = withContext(coroutineContext) {
        // An existing task of the same type is reused without creating a new one
        if (policy == UniqueTaskPolicy.KEEP) {
            synchronized(registryLock) {
                // Returning early skips building a new task when one of this exact class is
                // already registered.
                findTaskWithSameType(task)?.first?.let { return@withContext it }
            }
        }

        val taskId = UUID.randomUUID().toString()
        val scheduledTask = scheduledTaskFactory.create(task)
        // The callback can suspend, so it runs outside the lock and before the cron expression is
        // applied.
        taskParameters?.invoke(scheduledTask)
        scheduledTask.setUpCronExpression(cronExpression)

        synchronized(registryLock) {
            // The type lookup is repeated under the lock because another caller may have
            // registered the same class while this task was being built; a non-null result is the
            // kept id, and the new task is dropped.
            registerTask(taskId, scheduledTask, task, policy)?.let { return@withContext it }
        }

        if (Timber.treeCount > 0) {
            Timber.tag(Label.SCHEDULER.toString()).d(
                "New Cron task added, id: $taskId, type: ${task.simpleName}, cron: $cronExpression"
            )
        }

        taskId
    }

    private suspend fun <T : SchedulerTask> addTask(
        task: Class<T>,
        taskTime: Long,
        taskParameters: (suspend (T) -> Unit)?,
        policy: UniqueTaskPolicy?
    ): String = withContext(coroutineContext) {
        // An existing task of the same type is reused without creating a new one
        if (policy == UniqueTaskPolicy.KEEP) {
            synchronized(registryLock) {
                // Same early KEEP lookup as the cron path; registerTask repeats it under the lock.
                findTaskWithSameType(task)?.first?.let { return@withContext it }
            }
        }

        val taskId = UUID.randomUUID().toString()
        val scheduledTask = scheduledTaskFactory.create(task)
        taskParameters?.invoke(scheduledTask)
        scheduledTask.setUpTaskTime(taskTime)

        synchronized(registryLock) {
            registerTask(taskId, scheduledTask, task, policy)?.let { return@withContext it }
        }

        if (Timber.treeCount > 0) {
            Timber.tag(Label.SCHEDULER.toString()).d(
                "New task added, id: $taskId, type: ${task.simpleName}, time: $taskTime"
            )
        }

        taskId
    }

    // Checks and marking happen in one locked block, so two concurrent checks for the same entry
    // cannot both pass.
    private fun executeTaskIfNeeded(taskEntry: Pair<String, SchedulerTask>): Job = launch {
        val (taskId, task) = taskEntry
        synchronized(registryLock) {
            // Skips an entry that was removed or replaced after the snapshot, or one an earlier
            // tick is still running.
            if (taskList[taskId] !== task || taskId in runningTaskIds) {
                return@launch
            }
            // For example, with nextExecutionTime 5000 a check at 4200 returns, and one at 5000 or
            // later goes on.
            if (task.taskState == TaskState.RUNNING || System.currentTimeMillis() < task.nextExecutionTime) {
                return@launch
            }
            if (task.isConstrained()) {
                // A due but constrained task is not run; updateTask reschedules or drops it
                // according to its type.
                updateTask(taskId, task)
                return@launch
            }
            runningTaskIds += taskId
        }

        try {
            if (Timber.treeCount > 0) {
                Timber.tag(Label.SCHEDULER.toString()).d("Executing task with id: $taskId")
            }
            // Runs outside the lock, so a long task does not block registration or other checks.
            task.execute()
        } catch (throwable: Throwable) {
            if (Timber.treeCount > 0) {
                Timber.tag(Label.SCHEDULER.toString()).e("Task with id: $taskId failed!")
            }
            Timber.e(throwable)
        } finally {
            // The running mark is always cleared, and the task is rescheduled only if it is still
            // the registered instance.
            synchronized(registryLock) {
                runningTaskIds -= taskId
                if (taskList[taskId] === task) {
                    updateTask(taskId, task)
                }
            }
        }
    }

    // Matches the exact runtime class, so subclasses of the given class do not count, and returns
    // the first match in map order; callers hold registryLock.
    internal fun findTaskWithSameType(task: Class<*>): Pair<String, SchedulerTask>? {
        taskList.forEach { (taskId, schedulerTask) ->
            if (schedulerTask::class.java == task) {
                return taskId to schedulerTask
            }
        }
        return null
    }

    // Returns null once the new task is stored, or the existing id when KEEP finds the same class;
    // REPLACE removes the old entry first, and with no policy duplicates are allowed.
    internal fun registerTask(
        taskId: String,
        scheduledTask: SchedulerTask,
        task: Class<*>,
        policy: UniqueTaskPolicy?
    ): String? {
        if (policy != null) {
            findTaskWithSameType(task)?.let { (existingTaskId) ->
                when (policy) {
                    UniqueTaskPolicy.KEEP -> return existingTaskId
                    UniqueTaskPolicy.REPLACE -> taskList.remove(existingTaskId)
                }
            }
        }

        taskList[taskId] = scheduledTask
        return null
    }

    // True as soon as one listed constraint is unmet; an empty constraint list gives false.
    internal fun SchedulerTask.isConstrained(): Boolean {
        for (constraint in taskConstraints) {
            when (constraint) {
                TaskConstraints.NOT_IN_SLEEP_MODE -> if (isDeviceInSleepMode) {
                    return true
                }

                TaskConstraints.HAS_SERVER_CONNECTION -> if (!isConnectedToServer) {
                    return true
                }
            }
        }
        return false
    }

    // Callers hold registryLock. A periodic task is dropped when update() returns false; a delayed
    // task is dropped once it is no longer IN_QUEUE, or when update() returns false.
    internal fun updateTask(taskId: String, task: SchedulerTask) {
        if (Timber.treeCount > 0) {
            Timber.tag(Label.SCHEDULER.toString()).d("Updating task with id: $taskId")
        }
        when (task) {
            is PeriodicSchedulerTask -> {
                if (!task.update()) {
                    if (Timber.treeCount > 0) {
                        Timber.tag(Label.SCHEDULER.toString()).w("Unable to update task with id: $taskId")
                    }
                    taskList.remove(taskId)
                }
            }

            is DelayedSchedulerTask -> {
                if (task.taskState != TaskState.IN_QUEUE) {
                    taskList.remove(taskId)
                } else if (!task.update()) {
                    if (Timber.treeCount > 0) {
                        Timber.tag(Label.SCHEDULER.toString()).w("Unable to update task with id: $taskId")
                    }
                    taskList.remove(taskId)
                }
            }

            else -> if (Timber.treeCount > 0) {
                Timber.tag(Label.SCHEDULER.toString()).w("Unknown scheduler task!")
            }
        }
    }

    // The copy is made under the lock so callers iterate outside it without seeing concurrent
    // changes.
    private fun snapshotTasks(): List<Pair<String, SchedulerTask>> = synchronized(registryLock) {
        taskList.map { (taskId, task) -> taskId to task }
    }

    enum class UniqueTaskPolicy {
        KEEP,
        REPLACE
    }

    enum class TaskConstraints {
        NOT_IN_SLEEP_MODE,
        HAS_SERVER_CONNECTION
    }

    companion object {

        /**
         * Poll interval in milliseconds.
         */
        private const val TASK_EXECUTION_DELAY = 1000L
    }
}
