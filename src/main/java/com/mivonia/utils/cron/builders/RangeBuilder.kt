/*
 * An EveryAtBuilder whose bounds and forms are given on construction, for the parts that need no
 * rule of their own (seconds, minutes, hours, days, days of the week, years).
 */
package com.mivonia.utils.cron.builders

import com.mivonia.utils.cron.common.CronGroups

internal class RangeBuilder<T : CronGroups>(
    override val defaultStart: Int,
    override val defaultEnd: Int,
    override val specific: T,
    override val everyBetween: T?,
    override val everyStartingAt: T
) : EveryAtBuilder<T>()
