/*
 * Equalizes left/right control-surface scales per direction and checks built flap deploys against
 * measured ones. Callers can tag SideScale entries with sideForLabel. equalize groups those
 * entries by surface and side, then takes the minimum of the global and both side scales for each
 * direction. equalizedDirection logs a DirectionTrim whenever that minimum falls below the global
 * value. deployGateFailures works on degree values alone and returns at most one message.
 */
package com.bratevel.rjb6angle

import java.util.Locale
import kotlin.math.abs

/**
 * Pair Equalize: detection of a mismatched left/right half-pair in one
 * per-side-scale cockpit build, and the per-direction equalization that
 * repairs it.
 *
 * Equalize trims the larger side to the smaller: for each surface
 * direction (plus, minus), factor = min(global, left, right) over the
 * per-side scales.
 */
object PairEqualize {

    enum class Side { LEFT, RIGHT }

    /** One per-side scale. */
    data class SideScale(
        val surface: ModelSurface,
        val side: Side?,
        val scale: CockpitSxExport.SurfaceScale,
    )

    /** Side parsed from a target label ("… Left" / "… Right", US-locale lower-case). */
    fun sideForLabel(label: String): Side? {
        /**
         * Matching is by substring, and "left" is tested first, so a label containing both words
         * yields LEFT.
         */
        val s = label.lowercase(Locale.US)
        return when {
            "left" in s -> Side.LEFT
            "right" in s -> Side.RIGHT
            else -> null
        }
    }

    data class Result(
        val scales: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        val trims: List<DirectionTrim>,
    )

    data class DirectionTrim(
        val surface: ModelSurface,
        val plus: Boolean,
        val trimmedSide: Side,
        val referenceSide: Side,
    )

    /**
     * Equalized scale set for one build. Only directions where the
     * global and BOTH sides have a scale can trim the global; any other
     * direction stays exactly as fitted.
     */
    fun equalize(
        base: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        sides: List<SideScale>,
    ): Result {
        /**
         * Entries with no side are skipped, and putIfAbsent keeps the first scale seen for a
         * repeated surface and side.
         */
        val perSide = mutableMapOf<ModelSurface, MutableMap<Side, CockpitSxExport.SurfaceScale>>()
        for (s in sides) {
            val side = s.side ?: continue
            perSide.getOrPut(s.surface) { mutableMapOf() }.putIfAbsent(side, s.scale)
        }
        /**
         * Starts as a copy of base, so surfaces without both sides pass through unchanged.
         */
        val out = base.toMutableMap()
        val trims = mutableListOf<DirectionTrim>()
        /**
         * Only these four surfaces are equalized; any other surface in base is left as fitted.
         */
        for (surface in listOf(
            ModelSurface.AILERONS, ModelSurface.FLAPS,
            ModelSurface.ELEVATOR, ModelSurface.RUDDER,
        )) {
            val ls = perSide[surface] ?: continue
            val l = ls[Side.LEFT] ?: continue
            val r = ls[Side.RIGHT] ?: continue
            val g = base[surface] ?: continue
            val plus = equalizedDirection(
                surface, true, g.scalePlus, l.scalePlus, r.scalePlus, trims,
            )
            val minus = equalizedDirection(
                surface, false, g.scaleMinus, l.scaleMinus, r.scaleMinus, trims,
            )
            // An entry is replaced only when a direction actually changed, so unchanged surfaces
            // keep their original object.
            if (plus != g.scalePlus || minus != g.scaleMinus) {
                // flapNote is kept from the globally fitted entry.
                out[surface] = CockpitSxExport.SurfaceScale(
                    scalePlus = plus, scaleMinus = minus, flapNote = g.flapNote,
                )
            }
        }
        return Result(out, trims)
    }

    private fun equalizedDirection(
        surface: ModelSurface,
        plus: Boolean,
        globalScale: Float?,
        leftScale: Float?,
        rightScale: Float?,
        trims: MutableList<DirectionTrim>,
    ): Float? {
        // If any of the three values is missing, the global is returned untouched, including when
        // the global itself is null.
        if (globalScale == null || leftScale == null || rightScale == null) {
            return globalScale
        }
        // Example: global 1.0, left 0.9, right 0.8 gives factor 0.8, and a trim is recorded. With
        // global 0.7, the factor stays 0.7 and no trim is recorded, even though the sides differ.
        val factor = minOf(globalScale, leftScale, rightScale)
        if (factor < globalScale) {
            // The larger side is the one trimmed; when both sides are equal, RIGHT is recorded as
            // trimmed.
            val trimmed = if (leftScale > rightScale) Side.LEFT else Side.RIGHT
            trims += DirectionTrim(
                surface = surface,
                plus = plus,
                trimmedSide = trimmed,
                referenceSide = if (trimmed == Side.LEFT) Side.RIGHT else Side.LEFT,
            )
        }
        return factor
    }

    /**
     * Write-time gate for flap deploys: when the measured left and right
     * deploys differ by more than 2 degrees, the built deploys must be
     * equal (within 1 degree), may not exceed the smaller measured side
     * by more than 1 degree, and may not fall under 60% of it.
     */
    fun deployGateFailures(
        leftDeployDeg: Double?,
        rightDeployDeg: Double?,
        builtLeftDeployDeg: Double?,
        builtRightDeployDeg: Double?,
    ): List<String> {
        val left = leftDeployDeg ?: return emptyList()
        val right = rightDeployDeg ?: return emptyList()
        // The gate applies only when the measured sides differ by more than 2 degrees. It also
        // passes when any input is null.
        if (abs(left - right) <= 2.0) return emptyList()
        val builtLeft = builtLeftDeployDeg ?: return emptyList()
        val builtRight = builtRightDeployDeg ?: return emptyList()
        // Example: measured 30 and 26 give band 26. Built 26/24 is asymmetric, 27.5/27.5 exceeds
        // 27, 15/15 is under 15.6, and 26/26 passes.
        val band = minOf(left, right)
        val asymmetric = abs(builtLeft - builtRight) > 1.0
        val exceeds = maxOf(builtLeft, builtRight) > band + 1.0
        val floored = minOf(builtLeft, builtRight) < 0.6 * band
        // Checks run in order, so an asymmetric build reports only asymmetry even if it also
        // exceeds or falls under the band.
        return when {
            asymmetric -> listOf(
                "Flaps: the left flap deploys ${"%.1f".format(left)} degrees and the " +
                    "right ${"%.1f".format(right)} degrees — a ${"%.1f".format(abs(left - right))} " +
                    "degree mismatch — and this build leaves them unequal at " +
                    "${"%.1f".format(builtLeft)} and ${"%.1f".format(builtRight)} degrees. " +
                    "A build may only ship with both deploys equal, trimmed to no more than " +
                    "the smaller side (${"%.1f".format(band)} degrees). " +
                    "Use Equalize, or do not ship the file.",
            )
            // Reaching here means the built sides are within 1 degree of each other, so builtLeft
            // stands in for both.
            exceeds -> listOf(
                "Flaps: this build deploys both flaps to ${"%.1f".format(builtLeft)} degrees, " +
                    "more than the smaller side measured (${"%.1f".format(band)} degrees of " +
                    "${"%.1f".format(left)} / ${"%.1f".format(right)}). Equalize trims the " +
                    "larger to the smaller — a build never adds deploy a linkage did not measure.",
            )
            floored -> listOf(
                "Flaps: this build deploys both flaps to only ${"%.1f".format(builtLeft)} " +
                    "degrees, far under the smaller side measured (${"%.1f".format(band)} " +
                    "degrees of ${"%.1f".format(left)} / ${"%.1f".format(right)}) — the " +
                    "build lost the flap travel. Do not ship the file.",
            )
            else -> emptyList()
        }
    }
}
