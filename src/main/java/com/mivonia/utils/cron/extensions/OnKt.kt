@file:JvmName("OnKt")

package com.mivonia.utils.cron.extensions

import com.mivonia.utils.cron.common.WeekDays

/**
 * Builds the (day-of-week) x#y cron expression:
 * 1.every "CronPartDay of month" on "CronPart Week of month" in day of the week (x) and week-of-the-month (y)
 *@return [On] instance like x#y
 * */
@Suppress("FunctionName")
fun Int.on(index: Int): On = On(this.toString(), index)

/**
 * Builds the (day-of-week) x#y cron expression:
 * 1.every "CronPartDay of month" on "CronPart Week of month" in day of the week (x) and week-of-the-month (y)
 * @return [On] instance like x#y
 * */
@Suppress("FunctionName")
fun WeekDays.on(index: Int): On = On(this, index)
