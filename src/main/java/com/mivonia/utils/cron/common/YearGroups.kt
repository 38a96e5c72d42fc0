/*
 * Enumerates year expression forms with fixed indexes, matching the time and month sets.
 */
package com.mivonia.utils.cron.common

/**
 * Expression matcher for the Year Cron part
 * */
enum class YearGroups(override val index: Int) : CronGroups {
    Unknown(0),

    /**
     * Asterisks (*)
     * */
    Any(1),

    Specific(2),

    EveryStartingAt(3),

    EveryBetween(4)
}
