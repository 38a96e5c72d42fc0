/*
 * Turns the form its parser found into the values of a numeric Cron part: specific goes to
 * calculateSpecific (a list, whose items may be a-b ranges), everyBetween is a-b, everyStartingAt
 * is a/n or * /n (from a, or defaultStart, up to defaultEnd in steps of n), and any other form
 * (* or ?) gives every value from defaultStart to defaultEnd. A part without a range form leaves
 * everyBetween null.
 */
package com.mivonia.utils.cron.builders

import com.mivonia.utils.cron.common.CronGroups

abstract class EveryAtBuilder<T : CronGroups> : PartBuilder<T>() {
    abstract val defaultStart: Int

    abstract val defaultEnd: Int

    abstract val specific: T

    abstract val everyBetween: T?

    abstract val everyStartingAt: T

    var values: List<Int> = emptyList()
        private set

    open fun calculateSpecific(value: String): List<Int> = value.split(',').flatMap(::range).sorted()

    override fun build(type: T, value: String) {
        values = when (type) {
            specific -> calculateSpecific(value)
            everyBetween -> range(value)
            everyStartingAt -> value.split('/').let { (start, step) ->
                ((start.toIntOrNull() ?: defaultStart)..defaultEnd step step.toInt()).toList()
            }
            else -> (defaultStart..defaultEnd).toList()
        }
    }

    private fun range(value: String) = value.split('-').let { it.first().toInt()..it.last().toInt() }.toList()
}
