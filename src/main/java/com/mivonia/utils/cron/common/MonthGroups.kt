/*
 * Enumerates month expression forms with fixed indexes, offering EveryBetween instead of Last or
 * OfMonth.
 */
package com.mivonia.utils.cron.common

/**
 * Expression matcher for the Month Cron part
 * */
enum class MonthGroups(override val index: Int) : CronGroups {
    Unknown(0),

    /**
     * Asterisks (*)
     * */
    Any(1),

    Specific(2),

    EveryStartingAt(3),

    EveryBetween(4)
}
