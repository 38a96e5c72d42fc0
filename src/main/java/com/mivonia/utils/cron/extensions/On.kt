/*
 * Renders a day#index expression, so On("MON", 2) prints MON#2; the WeekDays constructor passes
 * its shortName as the day.
 */
package com.mivonia.utils.cron.extensions

import com.mivonia.utils.cron.common.WeekDays

/**
 * Class for building in fix way the day-of-week (x#y) cron expression
 * */
class On(private val dayOfWeek: String, private val index: Int) {
    override fun toString(): String {
        return "$dayOfWeek#$index"
    }

    constructor(dayOfWeek: WeekDays, index: Int) : this(dayOfWeek.shortName, index)
}
