/*
 * Base class for one cron field builder that remembers the last text build accepted.
 */
package com.mivonia.utils.cron.builders

import com.mivonia.utils.cron.common.CronGroups

abstract class PartBuilder<in T : CronGroups> {
    var value = "*"
        private set

    @Suppress("UNCHECKED_CAST")
    fun commonBuild(type: CronGroups, value: String) {
        build(type as T, value)
        // Stored only after build returns without throwing.
        this.value = value
    }
    abstract fun build(type: T, value: String)
}
