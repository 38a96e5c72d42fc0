/*
 * Rejects two parts that restrict the date together although only one of them may; Cron throws it
 * when both the days and the days of the week are set to something other than * or ?.
 */
package com.mivonia.utils.cron.exceptions

internal class WrongPartCombination(val firstPartName: String, val secondPartName: String) :
    Throwable("Parts $firstPartName and $secondPartName cannot be set together!")
