/*
 * Rejects one part's value and keeps its parser so callers can tell which part failed.
 */
package com.mivonia.utils.cron.exceptions

import com.mivonia.utils.cron.parsers.BaseParser

internal class WrongPartExpression(partValue: String, internal val specificParser: BaseParser<*>) :
    Throwable("Value $partValue is not the valid expression for the ${specificParser.part.partName} part!")
