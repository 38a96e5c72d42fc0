/*
 * Checks Cron's next run. Expressions that repeat within an hour are checked against the
 * first matching second after the time read just before or just after the call; the others are
 * pinned to 2099, so their next run is one fixed date. Malformed expressions are refused with the
 * cron exceptions.
 */
package com.mivonia.utils.cron

import com.mivonia.utils.cron.exceptions.UnknownCronPart
import com.mivonia.utils.cron.exceptions.WrongCronExpression
import com.mivonia.utils.cron.exceptions.WrongPartCombination
import com.mivonia.utils.cron.exceptions.WrongPartExpression
import com.mivonia.utils.cron.exceptions.WrongPartsExpression
import java.util.Calendar
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CronTest {

    // The first whole second after `from` (up to an hour on) that the predicate accepts.
    private fun firstMatchAfter(from: Long, matches: (Calendar) -> Boolean): Long {
        // Drops the milliseconds so the first add lands on the next whole second, e.g. from
        // 10:00:05.700 the first candidate is 10:00:06.
        val candidate = Calendar.getInstance().apply { timeInMillis = from - from % 1000 }
        do candidate.add(Calendar.SECOND, 1) while (!matches(candidate))
        return candidate.timeInMillis
    }

    private fun assertNextRun(expression: String, matches: (Calendar) -> Boolean) {
        val before = System.currentTimeMillis()
        val nextRun = Cron.parseAndBuild(expression).nextRun.timeInMillis
        val after = System.currentTimeMillis()
        // The clock can cross a second while parseAndBuild runs, so either start is accepted; e.g.
        // for seconds 15, reads at 10:00:14.9 and 10:00:15.1 give 10:00:15 or 10:01:15.
        assertTrue(expression, nextRun == firstMatchAfter(before, matches) || nextRun == firstMatchAfter(after, matches))
    }

    private fun assertNextRun(expression: String, year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int) {
        // clear() zeroes the milliseconds, matching a whole-second nextRun; month takes Calendar's
        // 0-based constants.
        val expected = GregorianCalendar().apply { clear(); set(year, month, day, hour, minute, second) }
        assertEquals(expression, expected.timeInMillis, Cron.parseAndBuild(expression).nextRun.timeInMillis)
    }

    @Test
    fun repeatingExpressionsRunAtTheNextMatchingSecond() {
        assertNextRun("15 * * * * ? *") { it.get(Calendar.SECOND) == 15 }
        assertNextRun("* * * * * ? *") { true }
        assertNextRun("*/20 * * * * ? *") { it.get(Calendar.SECOND) % 20 == 0 }
        // Days may be * here because days of the week stay ?; 5/20 gives seconds 5, 25 and 45.
        assertNextRun("5/20 * * * * * *") { it.get(Calendar.SECOND) in listOf(5, 25, 45) }
        assertNextRun("10-12 * * * * ? *") { it.get(Calendar.SECOND) in 10..12 }
        assertNextRun("0,30 5,35 * * * ? *") { it.get(Calendar.SECOND) in listOf(0, 30) && it.get(Calendar.MINUTE) in listOf(5, 35) }
    }

    @Test
    fun datePartsPickTheFirstMatchingDay() {
        assertNextRun("0 0 0 1 3 ? 2099", 2099, Calendar.MARCH, 1, 0, 0, 0)
        assertNextRun("0 0 12 1 10,4 ? 2099", 2099, Calendar.APRIL, 1, 12, 0, 0)
        assertNextRun("30 15 22-23 31 12 ? 2098-2099", 2098, Calendar.DECEMBER, 31, 22, 15, 30)
        // 2099-01-01 is a Thursday
        assertNextRun("0 30 8 ? * FRI 2099", 2099, Calendar.JANUARY, 2, 8, 30, 0)
        // Names are upper-cased before matching, so sat,sun is read; Saturday 3 January comes
        // first.
        assertNextRun("0 0 0 ? * sat,sun 2099", 2099, Calendar.JANUARY, 3, 0, 0, 0)
        // With SUN = 1, 2-4 is Monday to Wednesday, and the first of them in 2099 is Monday 5
        // January.
        assertNextRun("0 0 0 ? * 2-4 2099", 2099, Calendar.JANUARY, 5, 0, 0, 0)
        // Only leap years have February 29, so within 2093-2099 the first match is 2096.
        assertNextRun("0 0 0 29 2 ? 2093-2099", 2096, Calendar.FEBRUARY, 29, 0, 0, 0)
    }

    @Test
    fun malformedExpressionsAreRefused() {
        // Too few parts in the first two; in the third, 2000 is already past, so the search runs
        // beyond 2099 and finds nothing.
        listOf("", "* * * * * ?", "0 0 0 1 1 ? 2000").forEach {
            assertThrows(it, WrongCronExpression::class.java) { Cron.parseAndBuild(it) }
        }
        assertThrows(UnknownCronPart::class.java) { Cron.parseAndBuild("* * * * * ? * *") }
        // One bad part each: second 60, JAN where months take no names, MON-SUN read as 2-1, a
        // step of 0, a backward range, a letter.
        listOf("60 * * * * ? *", "* * * * JAN ? *", "* * * * * MON-SUN *", "*/0 * * * * ? *", "* 5-1 * * * ? *", "a * * * * ? *").forEach {
            assertThrows(it, WrongPartExpression::class.java) { Cron.parseAndBuild(it) }
        }
        // Several parts fail at once, so they come back together instead of as one
        // WrongPartExpression.
        assertThrows(WrongPartsExpression::class.java) { Cron.parseAndBuild("* * 24 0 13 ? 1969") }
        // Day 1 and MON both restrict the date, which is refused although each part alone is
        // valid.
        assertThrows(WrongPartCombination::class.java) { Cron.parseAndBuild("0 0 0 1 * MON *") }
    }
}
