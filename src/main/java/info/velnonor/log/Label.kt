/*
 * Log categories, each with a lowercase string value and a flag for whether it is visible.
 */
package info.velnonor.log

enum class Label(val value: String, val visible: Boolean) {
    NONE("none", visible = false),
    CONTENT("content", visible = true),
    JAVASCRIPT("javascript", visible = true),
    SENSOR("sensor", visible = true),
    SYNC("sync", visible = true),
    CACHE("cache", visible = true),
    SCHEDULER("scheduler", visible = true),
    MEDIA_PLAYERS("media_players", visible = false),
    PERMISSIONS("permissions", visible = false);

    companion object {
        fun labelOrNull(value: String?): Label? {
            if (value != null) {
                for (l in values()) {
                    // This matches either the value or the constant name. For example,
                    // "media_players" and "MEDIA_PLAYERS" both return MEDIA_PLAYERS, while null or
                    // unknown input returns null.
                    if (l.value == value || l.name == value) {
                        return l
                    }
                }
            }
            return null
        }
    }
}
