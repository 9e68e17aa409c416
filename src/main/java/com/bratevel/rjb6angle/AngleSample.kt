package com.bratevel.rjb6angle

/**
 * One angle sample: X and Y in degrees.
 */
data class AngleSample(val xDegrees: Float, val yDegrees: Float)
