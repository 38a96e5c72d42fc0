/*
 * An IllegalStateException subtype whose message defaults to null when omitted.
 */
package info.velnonor.preferences

class PreferencesNotInstantiatedException(message: String? = null) : IllegalStateException(message)
