/*
 * Converts control-surface throws given in millimetres into angles and display text, and sorts
 * free-text row labels into model surfaces. throwDegrees feeds formatThrow, which builds a
 * millimetre part and a matching degree part from whichever of a Throw's up and down values are
 * set. Label matching goes from vTailSideForLabel to isVTailLabel to surfaceForLabel, with the
 * V-tail test taking priority over the substring tests. The ModelThrows extensions pick an aileron
 * row to derive a differential, and look up each surface's chord provenance to report estimated
 * chords.
 */
package com.bratevel.rjb6angle

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.roundToInt

/**
 * Pure logic for model-profile throws, kept free of UI code so it can be
 * covered by a plain unit test.
 *
 * Pure Kotlin only — no Android dependencies.
 */

/**
 * Throw angle in degrees for a deflection of [mm] on a surface whose chord is
 * [chordMm]. The ratio is clamped to [-1, 1] before taking the arcsine.
 */
fun throwDegrees(mm: Float, chordMm: Float): Float {
    // Clamping keeps asin defined when the deflection exceeds the chord. For example, 10 mm on a
    // 40 mm chord gives a ratio of 0.25 and about 14.5°, while 50 mm on the same chord clamps to 1
    // and gives 90°.
    val ratio = (mm / chordMm).coerceIn(-1f, 1f)
    return asin(ratio.toDouble()).toFloat() * 180f / PI.toFloat()
}

/** Summary such as "+10 / −13 mm (≈+14.3° / −18.2°)", or "—" when nothing is set. */
fun formatThrow(t: Throw?, chordMm: Float): String {
    if (t == null) return "—"
    val up = t.upMm
    val down = t.downMm
    // A Throw with only one side set still formats; only when both sides are null does it collapse
    // to the dash.
    if (up == null && down == null) return "—"
    val both =
        when {
            // The minus sign is written literally, so a positive downMm of 13 prints as "−13".
            up != null && down != null -> "+${fmtMm(up)} / −${fmtMm(down)} mm"
            up != null -> "+${fmtMm(up)} mm"
            else -> "−${fmtMm(down!!)} mm"
        }
    val degLabel =
        when {
            up != null && down != null ->
                "≈+${fmtDeg(throwDegrees(up, chordMm))}° / −${fmtDeg(throwDegrees(down, chordMm))}°"
            up != null -> "≈+${fmtDeg(throwDegrees(up, chordMm))}°"
            else -> "≈−${fmtDeg(throwDegrees(down!!, chordMm))}°"
        }
    return "$both ($degLabel)"
}

/** Whole millimetres without a decimal, otherwise one decimal. */
private fun fmtMm(v: Float): String =
    if (v == v.toInt().toFloat()) v.toInt().toString() else String.format(Locale.US, "%.1f", v)

/** Magnitude of an angle with one decimal; the sign is written by the caller. */
private fun fmtDeg(v: Float): String = String.format(Locale.US, "%.1f", abs(v))

/**
 * Which tip a V-tail surface belongs to, by label: a "vl"/"vr" token, or a
 * "v" token together with "left"/"right". Null when the label names no side.
 */
fun vTailSideForLabel(label: String): PairEqualize.Side? {
    // Splitting on runs of non-letters treats digits and punctuation as separators. "V-tail L"
    // becomes ["v", "tail", "l"], which names no side because "l" is not "left".
    val tokens = label.lowercase(Locale.US).split(Regex("[^a-z]+")).filter { it.isNotEmpty() }
    return when {
        // The vl/vr tokens are checked before the "v" plus "left"/"right" pair, so "VL right"
        // resolves to LEFT.
        tokens.contains("vl") -> PairEqualize.Side.LEFT
        tokens.contains("vr") -> PairEqualize.Side.RIGHT
        tokens.contains("v") && tokens.contains("left") -> PairEqualize.Side.LEFT
        tokens.contains("v") && tokens.contains("right") -> PairEqualize.Side.RIGHT
        else -> null
    }
}

fun isVTailLabel(label: String): Boolean {
    if (vTailSideForLabel(label) != null) return true
    val tokens = label.lowercase(Locale.US).split(Regex("[^a-z]+")).filter { it.isNotEmpty() }
    // A bare "v" or "vtail" token is enough here even without a side, so "V-Tail" yields true.
    return tokens.contains("v") || tokens.contains("vtail")
}

/**
 * Maps a row label to a [ModelSurface]. V-tail labels count as elevator.
 * Returns null for labels that match none of the known surfaces.
 */
fun surfaceForLabel(label: String): ModelSurface? {
    val lower = label.lowercase(Locale.US)
    return when {
        // This check runs first, so any V-tail label maps to ELEVATOR even if it also contains
        // "flap" or "rudder".
        isVTailLabel(label) -> ModelSurface.ELEVATOR
        // The aileron and flaperon test must stay above the flap test, because "flaperon" contains
        // "flap".
        lower.contains("aileron") || lower.contains("ailern") ||
            lower.contains("flaperon") -> ModelSurface.AILERONS
        lower.contains("flap") -> ModelSurface.FLAPS
        lower.contains("elevator") || lower.contains("elevon") -> ModelSurface.ELEVATOR
        lower.contains("rudder") -> ModelSurface.RUDDER
        else -> null
    }
}

/**
 * Aileron differential in percent from the profile throws. Uses the row whose
 * mode reads "Normal" (case-insensitive), otherwise the first row; only rows
 * with both aileron throws are considered. Null when no such row exists or
 * the throws don't give a valid differential.
 */
fun ModelThrows.differentialPct(): Int? {
    // Only rows with both aileron values are candidates, so a "Normal" row missing one side is
    // skipped in favour of another row.
    val withBoth = rows.filter { it.ailerons?.upMm != null && it.ailerons?.downMm != null }
    val row =
        withBoth.firstOrNull { it.mode.equals("Normal", ignoreCase = true) }
            ?: withBoth.firstOrNull()
            ?: return null
    val up = row.ailerons!!.upMm!!
    val down = row.ailerons!!.downMm!!
    // up is the divisor and must be positive, and a negative down is rejected.
    if (up <= 0f || down < 0f) return null
    // A down throw larger than up would give a negative percentage, so it yields null instead.
    if (down > up) return null
    // For example, up 10 mm and down 7 mm give (1 − 0.7) × 100 = 30%.
    return ((1.0 - down.toDouble() / up) * 100.0).roundToInt()
}

/**
 * One human-readable message per surface whose catalog chord is only an
 * estimate; empty when none of [surfaces] has an estimated chord.
 */
fun ModelThrows.chordGateFailures(surfaces: Collection<ModelSurface>): List<String> =
    surfaces.mapNotNull { surface ->
        if (chordProvenanceFor(surface) == ChordProvenance.ESTIMATED) {
            "${surface.label}: the catalog chord for this surface " +
                "(${chordFor(surface)} mm) is an estimate, not a " +
                "measured or published value, so millimetre throws cannot " +
                "be converted to degrees for it."
        } else null
    }

/**
 * The when has no else branch, so a new ModelSurface constant will not compile until it gets a
 * branch here.
 */
fun ModelThrows.chordProvenanceFor(surface: ModelSurface): ChordProvenance =
    when (surface) {
        ModelSurface.AILERONS -> chordAileronProvenance
        ModelSurface.ELEVATOR -> chordElevatorProvenance
        ModelSurface.RUDDER -> chordRudderProvenance
        ModelSurface.FLAPS -> chordFlapProvenance
    }
