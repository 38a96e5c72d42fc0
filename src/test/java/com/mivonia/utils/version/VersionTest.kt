/*
 * Version: parsing, numeric ordering that ignores suffixes, equality that also weighs the
 * debug and development suffixes, and malformed strings refused with VersionParseException.
 */
package com.mivonia.utils.version

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VersionTest {

    @Test
    fun newerServerVersionRanksAboveTheInstalledOne() {
        val installed = Version.from("1.9.5")
        val offered = Version.from("1.10.0")
        // The parts compare as numbers, so 10 ranks above 9 and 1.10.0 is newer even though it
        // sorts lower as text.
        assertEquals(1, offered.compareTo(installed))
        assertEquals(-1, installed.compareTo(offered))
        // The fourth argument is null when the string has no suffix.
        assertEquals(Version(1, 10, 0, null), offered)
        assertEquals("1.10.0", offered.toString())
    }

    @Test
    fun orderingAndEqualityRules() {
        // Each part orders as a number, so 1.2.9 comes before 1.2.10 and 10.0.0 comes last.
        val sorted = listOf("2.0.0", "1.2.10", "1.2.9", "10.0.0", "1.3.0").map(Version::from).sorted()
        assertEquals(listOf("1.2.9", "1.2.10", "1.3.0", "2.0.0", "10.0.0"), sorted.map { it.toString() })

        val debug = Version.from("1.2.3-debug-x")
        assertEquals(listOf("debug", "x"), debug.suffixes)
        assertEquals("1.2.3-debug-x", debug.toString())
        // Ordering ignores suffixes. Equality counts a debug suffix but not other ones such as x
        // or rc1, and the hash agrees with that equality, so the set keeps one item.
        assertEquals(0, debug.compareTo(Version.from("1.2.3")))
        assertNotEquals(Version.from("1.2.3"), debug)
        assertEquals(Version.from("1.2.3-debug"), debug)
        assertEquals(1, hashSetOf(debug, Version.from("1.2.3-debug")).size)
        assertEquals(Version.from("1.2.3"), Version.from("1.2.3-rc1"))
        // Two versions with the development suffix are never equal, even when built from the same
        // text.
        assertNotEquals(Version.from("1.2.3-development"), Version.from("1.2.3-development"))
        assertTrue(Version.empty.isInvalid)
    }

    @Test
    fun malformedVersionsAreRefused() {
        // The string in the first argument names the input when the assertion fails.
        for (text in listOf("", "1.2", "1.2.3.4", "1.x.3", "v1.2.3", "1..3", "-debug")) {
            assertThrows(text, VersionParseException::class.java) { Version.from(text) }
        }
    }
}
