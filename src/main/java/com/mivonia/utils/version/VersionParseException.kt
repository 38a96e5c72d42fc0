/*
 * Signals a version string that Version.from could not parse.
 */
package com.mivonia.utils.version

class VersionParseException(message: String) : IllegalStateException(message)
