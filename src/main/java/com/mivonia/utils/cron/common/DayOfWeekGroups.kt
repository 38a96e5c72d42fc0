/*
 * Enumerates the day-of-week expression forms, each with a fixed CronGroups index; Unknown takes
 * 0.
 */
package com.mivonia.utils.cron.common

/**
 * Expression matcher for the DayOfWeek Cron part
 * */
enum class DayOfWeekGroups(override val index: Int) : CronGroups {
    Unknown(0),

    /**
     * Asterisks (*)
     * */
    Any(1),

    Specific(2),

    EveryStartingAt(3),

    Last(4),

    OfMonth(5)
}
