/*
 * Centre records of a build: the SHA-256 digest that FileVerify compares, how a servo centre
 * correction is booked into a Core servo's stored Centre field (limited to the radio's ±200), and
 * the per-servo centre state that buildCentreRecord reports.
 */
package com.bratevel.rjb6angle

import java.security.MessageDigest

object CentreDesign {

    /** The radio clamps a stored servo centre to this magnitude. */
    const val CORE_CENTRE_LIMIT = 200

    /** The new stored centre field and the raw part of the offset that did not fit in it. */
    data class CoreBooking(val centreField: Int, val unbookedRaw: Int)

    /** One sensor's zero pose at the time of the build. */
    data class ZeroPoseEntry(val sensorName: String, val zeroDeg: Double)

    data class CentreStateEntry(
        val servoName: String,
        val status: String,
        val rulerErrorDeg: Double?,
        val mechanismUnitsPerDeg: Double?,
        val mechanismName: String?,
        val centreNote: String?,
    )

    data class BuildCentreRecord(
        val zeroPoseSource: List<ZeroPoseEntry>,
        val radio: String,
        val coreLayout: String,
        val governingShaB: String,
        val rjbAngleVersion: String,
        val servos: List<CentreStateEntry>,
        val deltas: List<String>,
        val differingLeaves: Int,
        val differingLeafSample: List<String>,
    )

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** Books [offset] into the stored [centre]; what lies beyond [limit] (±200 by default) stays unbooked. */
    fun planCoreBooking(centre: Int, offset: Int, limit: Int?): CoreBooking {
        val max = limit ?: CORE_CENTRE_LIMIT
        val field = (centre + offset).coerceIn(-max, max)
        return CoreBooking(field, centre + offset - field)
    }
}
