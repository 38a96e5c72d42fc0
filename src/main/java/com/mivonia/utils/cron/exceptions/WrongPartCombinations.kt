/*
 * Gathers every violated combination rule into one Throwable, listing each pair as first ->
 * second.
 */
package com.mivonia.utils.cron.exceptions

internal class WrongPartCombinations(combinationExceptions: List<WrongPartCombination>) :
    Throwable("Multiple combination rules have been violated: ${combinationExceptions.joinToString { "${it.firstPartName} -> ${it.secondPartName}" }}!")
