/*
 * An expression form of one Cron part; index is the capture group of the part's regex that matches
 * the form, so Unknown (0) matches none.
 */
package com.mivonia.utils.cron.common

interface CronGroups {
    val index: Int
}
