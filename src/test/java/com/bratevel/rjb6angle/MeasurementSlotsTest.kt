/*
 * Checks that MeasurementSlots.toJson and fromJson round-trip slots, including a name with quotes,
 * a backslash, a newline and a non-ASCII letter, and entries with null fields.
 */
package com.bratevel.rjb6angle

import org.junit.Assert.assertEquals
import org.junit.Test

class MeasurementSlotsTest {

    @Test
    fun slotsSurviveTheJsonRoundTripAndBadInputLoadsNothing() {
        val slot = MeasurementSlot("id-1", "Wing \"A\"\\b\nä", 1234567890123L, listOf(
            SlotEntry("Aileron left", ModelSurface.AILERONS, 21.5f, -19.25f, 0.1f, "Y", "AA:01"),
            SlotEntry("Spare", null, null, -3f, null, "X", "AA:02"),
        ))
        val bound = slot.copy(id = "id-2", planeName = "Heron")
        assertEquals(listOf(slot, bound), MeasurementSlots.fromJson(MeasurementSlots.toJson(listOf(slot, bound))))
        // An unknown surface name loads as a null surface, and the entry itself is kept.
        val unknown = MeasurementSlots.toJson(listOf(slot)).replace("\"AILERONS\"", "\"CANARD\"")
        assertEquals(null, MeasurementSlots.fromJson(unknown).single().entries.first().surface)
        // Truncated JSON and a bare array both load as an empty list.
        assertEquals(emptyList<MeasurementSlot>(), MeasurementSlots.fromJson("{\"slots\":[{\"id\":\"x\"}"))
        assertEquals(emptyList<MeasurementSlot>(), MeasurementSlots.fromJson("[]"))
    }
}
