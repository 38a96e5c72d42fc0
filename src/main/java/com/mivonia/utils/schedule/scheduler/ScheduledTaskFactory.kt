/*
 * Builds the task the Scheduler registers on each add call, from the task's class.
 */
package com.mivonia.utils.schedule.scheduler

import com.mivonia.utils.schedule.scheduler.task.SchedulerTask

interface ScheduledTaskFactory {
    fun <T : SchedulerTask> create(task: Class<T>): T
}
