@file:JvmName("AtKt")

package com.mivonia.utils.cron.extensions

import com.mivonia.utils.cron.common.WeekDays

/**
 * Builds the x/y cron expression:
 * 1.every second (x) at second (y) of the Minute cron part
 * 2.every minute (x) at minute (y) of the Hour cron part
 * 3.every hour (x) at hour (y) of the Day cron part
 * 4.every day (x) at day (y) of the Month cron part
 * 5.every month (x) at month (y) of the Year cron part
 * @return [At] instance like A/B
 * */
@Suppress("FunctionName")
fun Int.at(starting : Int): At = At(this, starting.toString())

/**
 * Builds the x/y cron expression:
 * 1.every second (x) at second (y) of the Minute cron part
 * 2.every minute (x) at minute (y) of the Hour cron part
 * 3.every hour (x) at hour (y) of the Day cron part
 * 4.every day (x) at day (y) of the Month cron part
 * 5.every month (x) at month (y) of the Year cron part
 * @return [At] instance like A/B
 * */
@Suppress("FunctionName")
fun Int.at(starting : WeekDays): At= At(this, starting)
