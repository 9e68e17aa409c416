/*
 * Groups value types for servo endpoint changes, reference throws and predicted throws; the object
 * keeps no state and has no methods, and its two private types are usable only inside it.
 */
package com.bratevel.rjb6angle

object CoreExport {

    data class ServoChange(
        val servoIndex: Int,
        val servoName: String,
        val surface: ModelSurface?,
        val oldMin: Int,
        val oldMax: Int,
        val newMin: Int,
        val newMax: Int
    )

    /**
     * Generated equals and hashCode compare all three fields, so keys that differ only in
     * vTailPanel are distinct.
     */
    data class ReferenceKey(
        val surface: ModelSurface?,
        val side: PairEqualize.Side?,
        val vTailPanel: Boolean = false
    )

    /**
     * Either angle may be null, leaving that direction without a reference.
     */
    data class ReferenceThrow(
        val upDeg: Float?,
        val downDeg: Float?
    )

    private data class ServoBlock(
        val index: Int,
        val name: String,
        val centre: Int,
        val centreSpan: IntRange?,
        val minValue: Int,
        val maxValue: Int,
        val minSpan: IntRange,
        val maxSpan: IntRange,
        val blockStart: Int,
        val blockEnd: Int
    )

    private data class RestPrediction(
        val rawDelta: Int,
        val errorDeg: Double?,
        val rulerRawPerDeg: Double?
    )

    data class PredictedThrow(
        val servoName: String,
        val surface: ModelSurface?,
        val plusRaw: Int,
        val minusRaw: Int,
        val plusDeg: Double?,
        val minusDeg: Double?,
        val plusMonitorPoints: Double,
        val minusMonitorPoints: Double
    )

}
