/*
 * The days of the week in Calendar order, SUNDAY first, so a day's number in a Cron expression is
 * its ordinal plus one; shortName is the name an expression may use instead of that number.
 */
package com.mivonia.utils.cron.common

enum class WeekDays(val shortName: String) {
    SUNDAY("SUN"),
    MONDAY("MON"),
    TUESDAY("TUE"),
    WEDNESDAY("WED"),
    THURSDAY("THU"),
    FRIDAY("FRI"),
    SATURDAY("SAT")
}
