package com.bratevel.rjb6angle

/**
 * A saved plane. `targets` carries a [SurfaceTarget] per surface.
 *
 * [layout] records which servo ports the plane's surfaces map onto; it defaults to null.
 */
data class UserPlane(
    val id: String,
    val name: String,
    /** Wingspan in mm when known. */
    val spanMm: Int?,
    val cg: String?,
    val targets: Map<ModelSurface, SurfaceTarget>,
    val createdAt: Long,
    /** Servo-port layout; null when not set. */
    val layout: ServoLayout? = null,
) {
    /** True if at least one surface target is non-empty. */
    fun hasTargets(): Boolean = targets.values.any { !it.isEmpty }
}
