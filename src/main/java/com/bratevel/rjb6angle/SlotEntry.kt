package com.bratevel.rjb6angle

/** One slot's label, surface, limits, axis and source address. */
data class SlotEntry(
    val label: String,
    val surface: ModelSurface?,
    val maxPlus: Float?,
    val maxMinus: Float?,
    val zero: Float?,
    val axis: String,
    val sourceAddress: String,
)
