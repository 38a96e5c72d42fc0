/*
 * Reads one part of a Cron expression. The part's regex holds one capture group per expression
 * form, numbered as that form's CronGroups index, so the group that matched names the form handed
 * to the builder. Names (the week days) are first turned into their numbers, counted from the
 * builder's defaultStart. A value that no group matches, that the builder cannot read, or whose
 * values fall outside the part's bounds is refused with WrongPartExpression.
 */
package com.mivonia.utils.cron.parsers

import com.mivonia.utils.cron.builders.EveryAtBuilder
import com.mivonia.utils.cron.common.CronGroups
import com.mivonia.utils.cron.common.CronPart
import com.mivonia.utils.cron.exceptions.WrongPartExpression

internal class BaseParser<T : CronGroups>(
    val part: CronPart,
    val builder: EveryAtBuilder<T>,
    private val groups: Array<T>,
    private val regex: Regex,
    private val names: List<String> = emptyList()
) {
    fun parse(value: String) {
        val numbers = names.foldIndexed(value.uppercase()) { i, text, name -> text.replace(name, "${builder.defaultStart + i}") }
        val match = regex.matchEntire(numbers)?.groups
        val group = groups.firstOrNull { match != null && it.index in 1 until match.size && match[it.index] != null }
        val built = group != null && runCatching { builder.commonBuild(group, numbers) }.isSuccess
        if (!built || builder.values.run { isEmpty() || any { it !in builder.defaultStart..builder.defaultEnd } }) {
            throw WrongPartExpression(value, this)
        }
    }
}
