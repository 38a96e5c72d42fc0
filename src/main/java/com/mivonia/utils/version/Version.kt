/*
 * Models a three-part numeric version with optional dash-separated suffixes, parsed from strings
 * by from. Ordering uses only the numbers, while equality also requires isValidCompare, which
 * checks the debug and development suffixes.
 */
package com.mivonia.utils.version

data class Version(
        val mainVersion: Int,
        val subVersion: Int,
        val buildVersion: Int,
        val suffixes: List<String>?
) : Comparable<Version> {

    private val isDebug get() = suffixes?.contains("debug") ?: false
    private val isDevelopment get() = suffixes?.contains("development") ?: false
    private val isRelease get() = !isDebug && !isDevelopment

    override fun equals(other: Any?): Boolean {
        if (other !is Version) return false
        return isValidCompare(other) && compareTo(other) == 0
    }

    /**
     * Only the empty constant, or a parsed version whose first number is -1, counts as invalid.
     */
    val isInvalid get() = mainVersion == -1

    /**
     * A development receiver never compares validly. Otherwise both sides must share the debug
     * flag or the release flag, so 1.2.3 and 1.2.3-debug are unequal.
     */
    fun isValidCompare(other: Version) = when {
        isDevelopment -> false
        isDebug == other.isDebug -> true
        isRelease == other.isRelease -> true
        else -> false
    }

    override fun toString() = "$mainVersion.$subVersion.$buildVersion${
    suffixes?.let { suffix ->
        "-${suffix.joinToString("-")}"
    } ?: ""
    }"

    /**
     * Compares the three numbers in order, numerically, so 1.10.0 ranks above 1.9.5, and suffixes
     * are ignored.
     */
    override fun compareTo(other: Version): Int {
        return when {
            mainVersion > other.mainVersion -> 1
            other.mainVersion > mainVersion -> -1
            mainVersion == other.mainVersion && subVersion > other.subVersion -> 1
            other.mainVersion == mainVersion && other.subVersion > subVersion -> -1
            mainVersion == other.mainVersion && subVersion == other.subVersion && buildVersion > other.buildVersion -> 1
            other.mainVersion == mainVersion && other.subVersion == subVersion && other.buildVersion > buildVersion -> -1
            else -> 0
        }
    }

    /**
     * Hashes only what equals weighs: the numbers and the debug flag, not the other suffixes.
     */
    override fun hashCode() = 31 * (
            31 * (
                    31 * mainVersion.hashCode() + subVersion
                    ) + buildVersion
            ) + isDebug.hashCode()

    companion object {
        val empty = Version(-1, -1, -1, null)
        val neverUpdate = Version(0, 0, 0, null)

        fun from(versionString: String): Version = try {
            // For 1.2.3-debug-x the suffixes are debug and x, while a string with no dash gets
            // null suffixes.
            val suffixes = versionString.split("-").let {
                if (it.isEmpty()) throw VersionParseException("Cannot parse version: $versionString")
                if (it.size >= 2) it.subList(1, it.size) else null
            }

            val version = versionString.split("-")[0]
                    .split(".").also {
                        if (it.size != 3) {
                            throw VersionParseException(
                                    "Cannot parse version: $versionString")
                        }
                    }
            Version(version[0].toInt(),
                    version[1].toInt(),
                    version[2].toInt(),
                    suffixes)
        } catch (e: RuntimeException) {
            throw VersionParseException("Cannot parse version: $versionString")
        }
    }
}
