/*
 * Reports a whole string that is not a Cron expression; extends Throwable directly.
 */
package com.mivonia.utils.cron.exceptions

internal class WrongCronExpression(expression: String) :
    Throwable("Expression $expression is not Cron one!")
