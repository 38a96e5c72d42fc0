/*
 * Keeps a cron expression or a period, and recomputes nextExecutionTime each time either is set; a
 * non-empty cron expression overrides the period.
 */
package com.mivonia.utils.schedule.scheduler.task

abstract class PeriodicSchedulerTask: SchedulerTask() {

    override fun setUpCronExpression(expression: String): Boolean {
        cronExpression = expression
        return update()
    }

    /**
     * With 0 the random offset comes from 0..0, so no jitter is added.
     */
    override var jitter: Long = 0

    var periodTime: Long = -1

    override fun setUpTaskTime(time: Long): Boolean {
        periodTime = time
        return update()
    }

    override fun update(): Boolean {
        return super.updateNextExecutionTime(periodTime)
    }
}
