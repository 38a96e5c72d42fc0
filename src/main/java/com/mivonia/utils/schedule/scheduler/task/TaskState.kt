/*
 * Task lifecycle: IN_QUEUE before the first execute, RUNNING while run is active, and WAITING
 * after each run.
 */
package com.mivonia.utils.schedule.scheduler.task

enum class TaskState {
    IN_QUEUE,
    RUNNING,
    WAITING;
}
