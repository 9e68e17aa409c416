/*
 * Declares immutable record types under one object, with no logic of their own. The public types
 * hold path sign flags, per-servo throw angles and servo headroom. The private types pair
 * per-function differential, rate and mode-mask values with the IntRange spans they were read
 * from. Nullable fields mark values that may be absent.
 */
package com.bratevel.rjb6angle

/**
 * Private nested classes are visible only inside this object's body.
 */
object CoreExport {

    /** Sign flags for the roll, crow, flap and flap-camber paths, with two preset variants. */
    data class PathSigns(
        val roll: Boolean, val crow: Boolean, val flap: Boolean, val flapCamber: Boolean,
    ) {
        /**
         * As a data class, any PathSigns with the same four flags equals a preset, e.g.
         * PathSigns(true, true, true, true) == EXPLORER.
         */
        companion object {
            val EXPLORER = PathSigns(true, true, true, true)
            /**
             * DONOR inverts every EXPLORER flag, so a mix of true and false matches neither
             * preset.
             */
            val DONOR    = PathSigns(false, false, false, false)
        }
    }

    /** Throw angles of one servo, with the surface it drives if known. */
    data class FactoryThrow(
        val servoName: String, val surface: ModelSurface?,
        val upDeg: Double?, val downDeg: Double?, val deployDeg: Double?,
    )

    /** Differential and rate values of one function, with the spans they were read from. */
    private data class FunctionBlock(
        val index: Int,
        val name: String,
        val controlDifferential: Int?,
        val controlDifferentialSpan: IntRange?,
        val flexDifferential: Map<String, Int>,
        val flexDifferentialSpans: Map<String, IntRange>,
        val flexRate: Map<String, Int>,
    )

    /** Function-mode masks of one function, with the spans they were read from. */
    private data class FunctionModeInfo(
        val index: Int,
        val name: String,
        val fmMask: Int,
        val fmMaskSpan: IntRange?,
        val fmDiffMask: Int,
        val fmDiffMaskSpan: IntRange?,
        val differsPerMode: Boolean,
    )

    /** Per function: the list of its setups. */
    private data class FunctionSetups(val index: Int, val name: String, val setups: List<SetupFields>)

    /** A function index paired with a curve index. */
    private data class MixerEntry(val funcIndex: Int, val curveIndex: Int)

    /** Remaining headroom of a servo on its plus or minus side. */
    data class HeadroomLow(val servoName: String, val plusSide: Boolean, val headroom: Int)
}
