/*
 * Renders a starting/every step expression, so At(15, "0") prints 0/15; the WeekDays constructor
 * passes shortName as starting.
 */
package com.mivonia.utils.cron.extensions

import com.mivonia.utils.cron.common.WeekDays

/**
 * Class for building in fix way second (x/y) cron expression
 * */
class At(private val every: Int, private val starting: String) {
    override fun toString(): String {
        return "$starting/$every"
    }

    constructor(every: Int, starting: WeekDays) : this(every, starting.shortName)
}
