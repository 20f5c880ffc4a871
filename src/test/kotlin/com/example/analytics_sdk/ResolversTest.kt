/*
 * Unit tests for three helpers that need no device: turning network type codes into cellular
 * generation labels, picking the first usable client identifier from suppliers tried in order, and
 * the buffer defaults and constructor order of CustomDefaultLoadControl.
 */
package com.example.analytics_sdk

import com.zalrazo.better_player_enhanced.CustomDefaultLoadControl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ResolversTest {
    @Test
    fun networkTypesMapToCellularGenerations() {
        // Compared position by position: two of the codes map to cellular_4g and 0 maps to
        // unknown.
        assertEquals(
            listOf("cellular_2g", "cellular_3g", "cellular_4g", "cellular_4g", "cellular_5g", "unknown"),
            listOf(16, 17, 13, 19, 20, 0).map(CellularNetworkTypeResolver::fromNetworkType)
        )
        // A supplier that throws, as it would without the permission, resolves to unknown instead
        // of failing.
        assertEquals("unknown", CellularNetworkTypeResolver.resolve { throw SecurityException("no permission") })
    }

    @Test
    fun firstValidClientIdentifierWins() {
        // The throwing supplier, null, placeholder spellings in any case or spacing and an
        // all-zero value are passed over; the next value is trimmed and returned, so the later one
        // loses.
        val id = ClientIdentifierResolver.resolve(
            { throw IllegalStateException() }, { null }, { " unkown " }, { "NULL" }, { "0000-0000" }, { " a1-b2 " }, { "later" }
        )
        assertEquals("a1-b2", id)
        // When no supplier gives a usable value the result is the empty string, not null.
        assertEquals("", ClientIdentifierResolver.resolve({ "unknown" }, { "--" }))
    }

    @Test
    fun loadControlFallsBackToItsDefaults() {
        val defaults = CustomDefaultLoadControl()
        assertEquals(listOf(50000, 50000, 1000, 2000), with(defaults) { listOf(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs) })
        assertNull(defaults.maxBufferSize)
        // The five positional arguments land in the order the test reads them back, the fifth
        // being maxBufferSize.
        val given = CustomDefaultLoadControl(1, 2, 3, 4, 5)
        assertEquals(listOf(1, 2, 3, 4, 5), with(given) { listOf(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs, maxBufferSize) })
    }
}
