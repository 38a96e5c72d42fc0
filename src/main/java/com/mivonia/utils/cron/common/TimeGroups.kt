/*
 * Enumerates the expression forms shared by seconds, minutes and hours, each with fixed index.
 */
package com.mivonia.utils.cron.common

/**
 * Expression matcher for the Second, Minute and Hour Cron part
 * */
enum class TimeGroups(override val index: Int) : CronGroups {
    Unknown(0),

    /**
     * Asterisks (*)
     * */
    Any(1),

    Specific(2),

    EveryStartingAt(3),

    EveryBetween(4)
}
