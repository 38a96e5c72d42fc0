/*
 * Lists the Cron fields from seconds to years, each with a readable label in partName.
 */
package com.mivonia.utils.cron.common

/**
 * Any part of the Cron expression with start ASC numeration symbol
 * */
enum class CronPart(val partName: String) {
    Seconds("seconds"),
    Minutes("minutes"),
    Hours("hours"),
    Days("days"),
    Months("months"),
    DaysOfWeek("days of the week"),
    Years("years")
}
