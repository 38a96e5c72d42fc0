/*
 * Reads Calendar fields as Cron-style values and shifts dates by whole days; monthNumber adds one
 * because Calendar months start at zero, so January gives 1.
 */
@file:JvmName("CalendarKt")

package com.mivonia.utils.cron.extensions

import java.util.Calendar

internal val Calendar.second get() = get(Calendar.SECOND)
internal val Calendar.minute get() = get(Calendar.MINUTE)
internal val Calendar.hour get() = get(Calendar.HOUR_OF_DAY)
internal val Calendar.dayOfMonth get() = get(Calendar.DAY_OF_MONTH)
internal val Calendar.monthNumber get() = get(Calendar.MONTH) + 1
/**
 * Returns Calendar numbering, where SUNDAY is 1 and SATURDAY is 7.
 */
internal val Calendar.dayOfWeek get() = get(Calendar.DAY_OF_WEEK)
internal val Calendar.year get() = get(Calendar.YEAR)

//TODO: Check if it should be the immutable extension
internal fun Calendar.plusDays(days: Int) = this.apply {
    // Mutates and returns the same Calendar, so every holder of it sees the shift.
    add(Calendar.DAY_OF_MONTH, days)
}

//TODO: Check if it should be the immutable extension
internal fun Calendar.minusDays(days: Int) = this.apply {
    add(Calendar.DAY_OF_MONTH, -days)
}
