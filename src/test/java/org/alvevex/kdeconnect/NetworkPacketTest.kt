/*
 * Checks that a packet keeps its type and its typed body values through serialize and unserialize,
 * and that unserialize throws a JSONException for input it cannot accept. Here that means text
 * that is not JSON, and JSON that holds only an empty body.
 */
package org.alvevex.kdeconnect

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkPacketTest {
    @Test
    fun roundTripKeepsTypeAndValues() {
        val np = NetworkPacket("kdeconnect.test").apply {
            set("text", "hi")
            set("flag", true)
            set("port", 1739)
            set("list", listOf("a", "b"))
        }
        val line = np.serialize()
        // The serialized form must be a single line: its only newline is the very last character.
        assertTrue(line.endsWith("\n") && line.indexOf('\n') == line.length - 1)
        val back = NetworkPacket.unserialize(line)
        assertEquals("kdeconnect.test", back.type)
        assertEquals("hi", back.getString("text", ""))
        assertTrue(back.getBoolean("flag", false))
        assertEquals(1739, back.getInt("port"))
        assertEquals(listOf("a", "b"), back.getStringList("list"))
        // Absent keys give null from getStringOrNull and the caller's default from getString.
        assertNull(back.getStringOrNull("missing"))
        assertEquals("dflt", back.getString("missing", "dflt"))
        assertFalse(back.hasPayload())
    }

    @Test
    fun badInputThrows() {
        for (bad in listOf("not json", "{\"body\":{}}")) {
            try {
                NetworkPacket.unserialize(bad)
                // Reached only if unserialize returned. AssertionError is not a JSONException, so
                // it escapes the empty catch and fails the test.
                throw AssertionError("parsed $bad")
            } catch (expected: JSONException) {
            }
        }
    }
}
