/*
 * Round-trips values through preferences made by PreferencesFactoryImpl, reopening the store named
 * tools between steps so each read sees what was stored. A setOrRemove call writes a value or,
 * given null, removes the key. commit and apply take an editor block, and
 * PreferencesDataSource.clear empties the store.
 */
package info.velnonor.preferences

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    private val factory = PreferencesFactoryImpl(RuntimeEnvironment.getApplication())

    @Test
    fun setRemoveAndReadBackAfterReopening() {
        factory.createPreferences("tools").run {
            setOrRemoveBoolean("b", true)
            // Zero is stored as a value, not treated as absent.
            setOrRemoveInt("i", 0)
            // 1 shl 40 is 1,099,511,627,776, beyond Int range, so reading it back shows the long
            // is kept whole.
            setOrRemoveLong("l", 1L shl 40)
            setOrRemoveDouble("d", 2.5)
            setOrRemoveString("s", "text")
            setOrRemoveStringSet("set", setOf("a", "b"))
            setOrRemoveString("gone", "x")
            // Null removes the key set on the line above.
            setOrRemoveString("gone", null)
            commit { putInt("c", 7) }
        }

        factory.createPreferences("tools").run {
            assertEquals(true, getBooleanOrNull("b"))
            assertEquals(0, getIntOrNull("i"))
            assertEquals(1L shl 40, getLongOrNull("l"))
            assertEquals(2.5, getDoubleOrNull("d")!!, 0.0)
            assertEquals("text", getString("s", null))
            assertEquals(setOf("a", "b"), getStringSet("set", null))
            assertEquals(7, getIntOrNull("c"))
            assertFalse(contains("gone"))
            // For a missing key, getDoubleOrNull gives null while getDouble gives the default
            // passed in.
            assertNull(getDoubleOrNull("absent"))
            assertEquals(1.5, getDouble("absent", 1.5), 0.0)

            setOrRemoveInt("i", null)
            setOrRemoveDouble("d", null)
            apply { putLong("l", 3) }
        }

        val dataSource = object : PreferencesDataSource {
            override val preferences = factory.createPreferences("tools")
        }
        dataSource.preferences.run {
            assertNull(getIntOrNull("i"))
            assertNull(getDoubleOrNull("d"))
            assertEquals(3L, getLongOrNull("l"))
        }
        // clear removes every key; a freshly opened instance confirms it.
        dataSource.clear()
        assertFalse(factory.createPreferences("tools").contains("b"))
    }
}
