/*
 * Log levels whose priority is their declaration position, so VERBOSE is 2 and ASSERT is 7.
 */
package info.velnonor.log

import java.util.Locale

/**
 * Defines the priority levels (aka logging level) with their int and string values
 */
public enum class Priority {
    Z,
    F,
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    ASSERT;

    public val priority: Int
        get() = ordinal

    override fun toString(): String {
        return name.uppercase(Locale.ROOT)
    }
}
