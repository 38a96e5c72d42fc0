/*
 * Supplies EveryAtBuilder with month settings: a default range of 1 to 12, the MonthGroups
 * constants, and parsing of a comma-separated specific list; months reads the inherited values.
 */
package com.mivonia.utils.cron.builders

import com.mivonia.utils.cron.common.MonthGroups

class MonthsBuilder : EveryAtBuilder<MonthGroups>() {
    private val monthNames = listOf("", "", "", "", "", "",
        "", "", "", "", "", "")

    override val defaultStart: Int = 1

    override val defaultEnd: Int = 12

    override val specific: MonthGroups = MonthGroups.Specific

    override val everyBetween: MonthGroups = MonthGroups.EveryBetween

    override val everyStartingAt: MonthGroups = MonthGroups.EveryStartingAt


    // Values are month names when all of them are known names, otherwise month numbers
    override fun calculateSpecific(value: String): List<Int> {
        val listValues = value.split(',')
        return if (listValues.isNotEmpty() && !listValues.any { !monthNames.contains(it) }) {
            // A name's list position plus one gives its 1-based month number, and the results are
            // sorted ascending.
            listValues.map { monthNames.indexOf(it) + 1 }.sorted()
        } else {
            // A token that is not a number throws NumberFormatException.
            listValues.map { it.toInt() }.sorted()
        }
    }

    val months
        get() = values
}
