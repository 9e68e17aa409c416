/*
 * Optional plus and minus target degrees; isEmpty holds only when neither is known.
 */
package com.bratevel.rjb6angle

/**
 * Target extreme deflections for a surface, in degrees. Either direction may be
 * unknown (null).
 */
data class SurfaceTarget(val plusDeg: Float?, val minusDeg: Float?) {
    val isEmpty: Boolean get() = plusDeg == null && minusDeg == null
}
