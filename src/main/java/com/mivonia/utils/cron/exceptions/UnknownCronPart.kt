/*
 * Reports an unrecognised Cron part; extends Throwable, so Exception handlers miss it.
 */
package com.mivonia.utils.cron.exceptions

internal class UnknownCronPart(part: String) : Throwable("Unknown Cron part $part!")
