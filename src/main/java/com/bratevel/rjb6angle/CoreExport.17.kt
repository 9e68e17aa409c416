/*
 * Holds only data shapes with no behavior: two public enums, a public servo target record, and
 * private records for setup fields, travel limits and per-degree servo ratios.
 */
package com.bratevel.rjb6angle

import kotlin.ranges.IntRange

class CoreExport {

    private data class SetupFields(
        val index: Int,
        val curveIdx: Int?,
        val curveIdxSpan: IntRange?,
        val flexDifferential: Map<String, Int>,
        val flexDifferentialSpans: Map<String, IntRange>,
        val flexRate: Map<String, Int> = emptyMap(),
    )

    /**
     * Each constant carries a display name, so SKYPARK shows as "SkyPark Pro".
     */
    enum class Template(val displayName: String) {
        LENTUS("Lentus"),
        STORK("Stork"),
        SKYPARK("SkyPark Pro"),
        SKYARCH("SkyPark architecture"),
        HANDBUILD("Hand-built design"),
    }

    enum class WingDirection { STANDARD, REVERSED_MODEL, OWN_FILE }

    data class ServoTarget(val surface: ModelSurface?, val side: PairEqualize.Side?, val vTailPanel: Boolean = false)

    private data class TravelEntry(
        val funcIndex: Int,
        val curveIndex: Int,
        val travelMin: Int,
        val travelMax: Int,
    )

    /**
     * Every ratio defaults to null and upIsPlus defaults to true, so a bare ServoRuler() is a
     * valid value.
     */
    private data class ServoRuler(
        val primaryRawPerDeg: Double? = null,
        val deployRawPerDeg: Double? = null,
        val plusRawPerDeg: Double? = null,
        val minusRawPerDeg: Double? = null,
        val upIsPlus: Boolean = true,
    )
}
