/*
 * Base class for scheduled work. Subclasses store a cron expression or a millisecond offset, then
 * call updateNextExecutionTime to set nextExecutionTime. execute wraps run and tracks taskState
 * around it.
 */
package com.mivonia.utils.schedule.scheduler.task

import com.mivonia.utils.cron.Cron
import com.mivonia.utils.schedule.scheduler.Scheduler
import timber.log.Timber

abstract class SchedulerTask {

    abstract suspend fun run()

    abstract fun setUpCronExpression(expression: String): Boolean

    abstract fun setUpTaskTime(time: Long): Boolean

    abstract fun update(): Boolean

    abstract var jitter: Long

    abstract val taskConstraints: List<Scheduler.TaskConstraints>

    var cronExpression: String? = null

    var nextExecutionTime: Long = -1L

    var taskState: TaskState = TaskState.IN_QUEUE

    /**
     * The finally block sets WAITING even when run throws, and the exception still reaches the
     * caller.
     */
    suspend fun execute() {

        taskState = TaskState.RUNNING

        try {
            run()
        } finally {
            taskState = TaskState.WAITING
        }
    }

    // A cron expression takes precedence; an unparsable one leaves the time unchanged and reports failure.
    fun updateNextExecutionTime(updateWith: Long): Boolean {
        // An empty cron string counts as none, so the offset branch is used.
        nextExecutionTime = cronExpression?.takeIf { it.isNotEmpty() }?.let {
            runCatching {
                Cron.parseAndBuild(it).nextRun
            }.onFailure {
                Timber.e(it)
            }.getOrNull()?.timeInMillis ?: return false
        } ?: (System.currentTimeMillis() + updateWith + (if (jitter == -1L) 0L else (-jitter..jitter).random()))
        return true
    }
}
