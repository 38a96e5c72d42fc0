/*
 * Parses a seven-part Cron expression (seconds, minutes, hours, days, months, days of the week,
 * years; see CronPart) into the allowed values of each part and finds its next run: the first
 * whole second strictly after now whose fields are all allowed. Days and days of the week take ?
 * as well as *, and only one of them may restrict the date. The search steps through wall-clock
 * fields in UTC, so a daylight-saving shift cannot hold it back, and the result is then placed in
 * the default time zone. Years run from 1970 to 2099; an expression with no run left in them is
 * refused with WrongCronExpression.
 */
package com.mivonia.utils.cron

import com.mivonia.utils.cron.builders.MonthsBuilder
import com.mivonia.utils.cron.builders.RangeBuilder
import com.mivonia.utils.cron.common.CronPart
import com.mivonia.utils.cron.common.DayOfWeekGroups
import com.mivonia.utils.cron.common.MonthGroups
import com.mivonia.utils.cron.common.TimeGroups
import com.mivonia.utils.cron.common.WeekDays
import com.mivonia.utils.cron.common.YearGroups
import com.mivonia.utils.cron.exceptions.UnknownCronPart
import com.mivonia.utils.cron.exceptions.WrongCronExpression
import com.mivonia.utils.cron.exceptions.WrongPartCombination
import com.mivonia.utils.cron.exceptions.WrongPartExpression
import com.mivonia.utils.cron.exceptions.WrongPartsExpression
import com.mivonia.utils.cron.extensions.dayOfMonth
import com.mivonia.utils.cron.extensions.dayOfWeek
import com.mivonia.utils.cron.extensions.hour
import com.mivonia.utils.cron.extensions.minute
import com.mivonia.utils.cron.extensions.monthNumber
import com.mivonia.utils.cron.extensions.second
import com.mivonia.utils.cron.extensions.year
import com.mivonia.utils.cron.parsers.BaseParser
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

class Cron private constructor(val nextRun: Calendar) {

    companion object {
        private const val NUMBER = "\\d{1,4}"
        private const val ANY_OR_NONE = "\\*|\\?"
        private val UNRESTRICTED = setOf("*", "?")
        private val FIELDS = listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND)

        fun parseAndBuild(expression: String): Cron {
            val values = expression.trim().split(Regex("\\s+"))
            if (values.size < CronPart.values().size) throw WrongCronExpression(expression)
            values.getOrNull(CronPart.values().size)?.let { throw UnknownCronPart(it) }

            val parsers = createParsers()
            val failures = parsers.zip(values).mapNotNull { (parser, value) ->
                runCatching { parser.parse(value) }.exceptionOrNull() as WrongPartExpression?
            }
            if (failures.isNotEmpty()) throw failures.singleOrNull() ?: WrongPartsExpression(failures)

            val (days, daysOfWeek) = parsers[CronPart.Days.ordinal] to parsers[CronPart.DaysOfWeek.ordinal]
            if (days.builder.value !in UNRESTRICTED && daysOfWeek.builder.value !in UNRESTRICTED) {
                throw WrongPartCombination(days.part.partName, daysOfWeek.part.partName)
            }
            return Cron(findNextRun(parsers.map { it.builder.values }) ?: throw WrongCronExpression(expression))
        }

        // One capture group per form, in CronGroups index order: any, list, step and, where the
        // part has one, range.
        private fun forms(any: String = "\\*", item: String = NUMBER, between: String = "|($NUMBER-$NUMBER)") =
            Regex("($any)|($item(?:,$item)*)|((?:$NUMBER|\\*)/$NUMBER)$between")

        private fun timeParser(part: CronPart, start: Int, end: Int, any: String = "\\*") = BaseParser(
            part, RangeBuilder(start, end, TimeGroups.Specific, TimeGroups.EveryBetween, TimeGroups.EveryStartingAt),
            TimeGroups.values(), forms(any)
        )

        // Days of the week have no range form, so their lists take a-b items (MON-FRI); days
        // are numbered as Calendar does, SUN = 1.
        private fun createParsers() = listOf(
            timeParser(CronPart.Seconds, 0, 59),
            timeParser(CronPart.Minutes, 0, 59),
            timeParser(CronPart.Hours, 0, 23),
            timeParser(CronPart.Days, 1, 31, ANY_OR_NONE),
            BaseParser(CronPart.Months, MonthsBuilder(), MonthGroups.values(), forms()),
            BaseParser(
                CronPart.DaysOfWeek, RangeBuilder(1, 7, DayOfWeekGroups.Specific, null, DayOfWeekGroups.EveryStartingAt),
                DayOfWeekGroups.values(), forms(ANY_OR_NONE, "$NUMBER(?:-$NUMBER)?", ""), WeekDays.values().map { it.shortName }
            ),
            BaseParser(
                CronPart.Years, RangeBuilder(1970, 2099, YearGroups.Specific, YearGroups.EveryBetween, YearGroups.EveryStartingAt),
                YearGroups.values(), forms()
            )
        )

        // A wall time repeated by a daylight-saving shift can land at or before now, so the search
        // goes on from there.
        private fun findNextRun(parts: List<List<Int>>): Calendar? {
            val now = GregorianCalendar()
            val wall = now.wallClock(TimeZone.getTimeZone("UTC"))
            while (wall.advance(parts)) {
                wall.wallClock(TimeZone.getDefault()).takeIf { it.after(now) }?.let { return it }
            }
            return null
        }

        // Moves at least one second on, to the next wall time every part allows; false once past
        // the last year.
        private fun Calendar.advance(parts: List<List<Int>>): Boolean {
            val (seconds, minutes, hours, days, months) = parts
            val (daysOfWeek, years) = parts.drop(5)
            skip(Calendar.SECOND)
            while (true) {
                when {
                    year > years.last() -> return false
                    year !in years -> skip(Calendar.YEAR)
                    monthNumber !in months -> skip(Calendar.MONTH)
                    dayOfMonth !in days || dayOfWeek !in daysOfWeek -> skip(Calendar.DAY_OF_MONTH)
                    hour !in hours -> skip(Calendar.HOUR_OF_DAY)
                    minute !in minutes -> skip(Calendar.MINUTE)
                    second !in seconds -> skip(Calendar.SECOND)
                    else -> return true
                }
            }
        }

        // Adds one to the field and resets every finer field, e.g. a skipped month starts again
        // on day 1 at 00:00:00.
        private fun Calendar.skip(field: Int) {
            add(field, 1)
            FIELDS.drop(FIELDS.indexOf(field) + 1).forEach { set(it, getActualMinimum(it)) }
        }

        private fun Calendar.wallClock(zone: TimeZone): Calendar = GregorianCalendar(zone).also {
            it.clear()
            it.set(year, monthNumber - 1, dayOfMonth, hour, minute, second)
        }
    }
}
