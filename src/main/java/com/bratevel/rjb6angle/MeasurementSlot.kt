package com.bratevel.rjb6angle

/**
 * A saved measurement: a named, timestamped set of entries, optionally
 * bound to the plane it was measured on ([planeName] may be null).
 */
data class MeasurementSlot(
    val id: String,
    val name: String,
    val createdAt: Long,
    val entries: List<SlotEntry>,
    val planeName: String? = null,
)
